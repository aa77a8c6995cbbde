/*
 * Extends the Contact model with a selection flag that isSelected reads and setSelected2 writes,
 * and offers one constructor for a team entry named by its first name alone and one for a full
 * contact.
 */
package com.torderel.android.create;

import com.torderel.android.model.Contact;

public class SelectableContact extends Contact {

  private boolean selected;

  public SelectableContact() {
    super();
  }

  public SelectableContact(String teamName, boolean isTeam) {
    super();
    setFirstName(teamName);
    setLastName("");
    setSelected2(isTeam);
  }

  public SelectableContact(String firstName, String lastName, String thumbnailUrl, String userId,
      String alias, String status, String email, boolean selected) {
    setFirstName(firstName);
    if (lastName == null) {
      setLastName("");
    } else {
      setLastName(lastName);
    }
    // A null last name counts as empty here too, so first name "Ann" with a null last name gives
    // the display name "Ann " with a trailing space.
    setDisplayName(firstName + " " + (lastName == null ? "" : lastName));
    setThumbnailUrl(thumbnailUrl);
    setSelected2(selected);
    setUserId(userId);
    setAlias2(alias);
    setStatus(status);
    setEmail(email);
    setSelected(false);
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected2(boolean selected) {
    this.selected = selected;
  }

}
