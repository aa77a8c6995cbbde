/*
 * Backs a ListView for picking people or a team in one of four modes, each with its own source:
 * RAPPORT and WITTY_CONTACT read a PersonPage's getItems2(), EMAILS a PagedResult and TEAMS a
 * TeamPage's teams. The constructor used decides which source field is set, and getCount, getItem
 * and getView all branch on mode to read that same source. Selection lives in selectedContacts and
 * selectedTeam, which callers set and read back. Binding a contact or team row rewrites that
 * item's included or pinned flag and its checkbox from them, so the checkbox only mirrors that
 * state and ignores taps.
 */
package com.torderel.android.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.equiis.collaborator.R;
import com.torderel.android.AppSettings;
import com.torderel.android.WBApplication;
import com.torderel.android.model.PagedResult;
import com.torderel.android.model.PersonPage;
import com.torderel.android.model.Rapport;
import com.torderel.android.model.TeamPage;
import com.torderel.android.model.UserRef;
import com.torderel.android.model.WBTeam;
import com.torderel.android.ui.view.ThumbnailImageView;
import com.torderel.android.util.UtilityFunctions;

import java.util.ArrayList;

public class MemberPickerAdapter extends BaseAdapter {

	private Context context; 
	/**
	 * Filled only in RAPPORT mode by the first constructor.
	 */
	private PersonPage rapport; 
	/**
	 * Filled by the first constructor for any mode other than RAPPORT, and read as the
	 * WITTY_CONTACT source.
	 */
	private PersonPage witty; 
	private PagedResult emails; 
	private Mode mode;
	private TeamPage team; 
	private com.android.volley.toolbox.ImageLoader apiClient;
	
	private boolean showRoles;
	private boolean selectable;
	private boolean smallThumbnails;
	private OnCountChangedListener countListener;
	/**
	 * Background for the row of the selected team in TEAMS mode; other team rows get a transparent
	 * background.
	 */
	private int highlightColor;
	
	//for selectable items
	private ArrayList<Rapport> selectedContacts;
	/**
	 * Matched against rows by uid, ignoring case; a team with an empty uid selects nothing.
	 */
	private WBTeam selectedTeam;
	/**
	 * Reassigned on every getView call, so it holds the holder of the row bound last.
	 */
	private TeamMemberViewHolder viewHolder;
	
	public static interface OnCountChangedListener{
		void onCountChanged(int newCount);
	}
	
	public static enum Mode {
		RAPPORT(1), WITTY_CONTACT(2), EMAILS(3), TEAMS(4);
		private final int code;
		Mode(int code){
			this.code = code;
		}
	}
	
	public MemberPickerAdapter(Context context, PersonPage rapport,  Mode mode, boolean showRoles, boolean selectable, boolean returnsResult){
		this.context = context ;
		this.mode = mode;
		this.showRoles = showRoles;
		this.selectable = selectable;
		// Without returnsResult both selection holders stay null until setSelectedContacts or
		// setSelectedTeam supplies them.
		if(returnsResult){
			selectedContacts = new ArrayList<Rapport>();
			selectedTeam = new WBTeam();
		}
		// Any mode other than RAPPORT stores the page as witty, for example WITTY_CONTACT.
		if(mode == Mode.RAPPORT){
			this.rapport = rapport;
		} else 
			this.witty = rapport;
		apiClient = WBApplication.getInstance().getImageLoader();
		loadHighlightColor();
	}
	
	/**
	 * The EMAILS constructor leaves showRoles, selectable and smallThumbnails false and creates no
	 * selection holders.
	 */
	public MemberPickerAdapter(Context context, PagedResult emails){
		this.context = context ;
		this.mode = Mode.EMAILS;
		this.emails = emails;
		apiClient = WBApplication.getInstance().getImageLoader();
		loadHighlightColor();
	}
	
	public MemberPickerAdapter(Context context, TeamPage team, boolean showRoles, boolean selectable, boolean returnsResult, boolean smallThumbnails){
		this.context = context ;
		this.mode = Mode.TEAMS;
		this.team = team;
		apiClient = WBApplication.getInstance().getImageLoader();
		this.showRoles = showRoles;
		this.selectable = selectable;
		this.smallThumbnails = smallThumbnails;
		if(returnsResult){
			selectedContacts = new ArrayList<Rapport>();
			selectedTeam = new WBTeam();
		}
		loadHighlightColor();
	}
	
	private void loadHighlightColor() {
		Resources res = context.getResources();
		highlightColor = res.getColor(R.color.selected_item);
	}

	@Override
	public int getCount() {
		// The source for the current mode must be non-null. The result is 0 only when mode matches
		// none of the four.
		return mode == Mode.RAPPORT ? rapport.getItems2().size() : mode == Mode.WITTY_CONTACT ? witty.getItems2().size() :  
			mode == Mode.EMAILS ? emails.getItems().size() : mode == Mode.TEAMS? team.getTeams().size(): 0;
	}

	@Override
	public Object getItem(int position) {
		return mode == Mode.RAPPORT ? rapport.getItems2().get(position) : mode == Mode.WITTY_CONTACT ? witty.getItems2().get(position) : 
			mode == Mode.EMAILS ? emails.getItems().get(position) : mode == Mode.TEAMS? team.getTeams().get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id -1, so items have no stable ids.
		return -1;
	}


	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A row is inflated and its views looked up only when there is no recycled view; otherwise
		// the holder is read back from the view's tag.
		if (view == null) {
			view = inflater.inflate(R.layout.row_add_teammember, null);
			viewHolder = new TeamMemberViewHolder();
			viewHolder.thumbnail = (ThumbnailImageView) view.findViewById(R.id.wb_teamMember_img_profile); 
			if(mode == Mode.TEAMS){
				viewHolder.thumbnail.disableBorder();
			}
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.chkCheckMember);
			viewHolder.nameView = (TextView) view.findViewById(R.id.wb_teamMember_name);
			viewHolder.adminIcon = (ImageView) view.findViewById(R.id.imgAdmin);
			viewHolder.deleteIcon = (ImageView) view.findViewById(R.id.imgDelete);

			view.setTag(viewHolder);
		} else {
			viewHolder = (TeamMemberViewHolder) view.getTag();
		} 
		// Small thumbnails are re-applied on every bind because recycled rows keep their earlier
		// size.
		if(smallThumbnails){ 
			int dimensionPixelSize = (int) context.getResources().getDimension(R.dimen.lv_profile_pic_small);
			viewHolder.thumbnail.setLayoutSize(dimensionPixelSize, dimensionPixelSize);
		} 
		if(!showRoles){
			viewHolder.adminIcon.setVisibility(View.GONE);
			viewHolder.deleteIcon.setVisibility(View.GONE);
		}else {
			// With roles shown, each item is treated as a Rapport. A marked item shows the creator
			// icon when it is the current user and the admin icon otherwise. An unmarked item
			// hides the icon.
			if(((Rapport)getItem(position)).isMarked()){
				viewHolder.adminIcon.setVisibility(View.VISIBLE);
				if(AppSettings.getCurrentUser().getUserId().equals(((Rapport)getItem(position)).getUserId()))
					viewHolder.adminIcon.setImageResource(R.drawable.ic_team_creator);
				else 
					viewHolder.adminIcon.setImageResource(R.drawable.ic_admin);
			} else 
				viewHolder.adminIcon.setVisibility(View.GONE);
			if( (UtilityFunctions.isCurrentUserName(((Rapport)getItem(position)).getUserId()))){
				viewHolder.deleteIcon.setVisibility(View.GONE);
				viewHolder.nameView.setVisibility(View.VISIBLE);	
			}else 
				viewHolder.deleteIcon.setVisibility(View.GONE);
			
		}
		if(selectable)
			viewHolder.checkBox.setVisibility(View.VISIBLE);
		else 
			viewHolder.checkBox.setVisibility(View.GONE);
		
		if(mode == Mode.RAPPORT){
			Rapport rapport = (Rapport) getItem(position);
			// Both names give "First Last", and one name gives just that name. With neither, the
			// text is cleared on this bind.
			if(!TextUtils.isEmpty(rapport.getFirstName()) && !TextUtils.isEmpty(rapport.getLastName()))
				viewHolder.nameView.setText(rapport.getFirstName() + " " + rapport.getLastName());
			else if(!TextUtils.isEmpty(rapport.getFirstName()) || !TextUtils.isEmpty(rapport.getLastName()))
				viewHolder.nameView.setText(!TextUtils.isEmpty(rapport.getFirstName()) ? rapport.getFirstName() : rapport.getLastName());
			else
				viewHolder.nameView.setText("");
		
			
			viewHolder.thumbnail.setVisibility(View.VISIBLE);
			viewHolder.thumbnail.setThumbnailImageForUser(rapport);

			// Each bind copies membership in selectedContacts, matched by user id, into the item's
			// included flag and the checkbox.
			if(isContactSelected(rapport.getUserId())){
				rapport.setIncluded(true);
				viewHolder.checkBox.setChecked(true);
			} else {
				rapport.setIncluded(false);
				viewHolder.checkBox.setChecked(false);
			}	
		} else if(mode == Mode.TEAMS){
			WBTeam team = (WBTeam) getItem(position);
			if(!TextUtils.isEmpty(team.getName()))
				viewHolder.nameView.setText(team.getName());
			else
				viewHolder.nameView.setText("");
			viewHolder.thumbnail.setVisibility(View.VISIBLE);
			viewHolder.thumbnail.loadTeamImage(team, context);
			viewHolder.thumbnail.setBorderColor(Color.WHITE);
			
			// The selected team row is pinned, checked and highlighted. Every other row is reset,
			// which clears colors left on recycled views.
			if(isTeamSelected(team.getUid())){
				team.setPinned(true);
				viewHolder.checkBox.setChecked(true);
				view.setBackgroundColor(highlightColor);
			} else {
				team.setPinned(false);
				viewHolder.checkBox.setChecked(false);
				view.setBackgroundColor(Color.TRANSPARENT);
			}
		} else if(mode == Mode.WITTY_CONTACT){
			Rapport rapport = (Rapport) getItem(position);
			// Names are trimmed before the empty checks, so whitespace-only names count as
			// missing. For example, first "  " and last "Lee" fails the first test, passes the
			// second, and shows "Lee".
			if(!TextUtils.isEmpty(rapport.getFirstName().trim()) && !TextUtils.isEmpty(rapport.getLastName().trim()))
				viewHolder.nameView.setText(rapport.getFirstName() + " " + rapport.getLastName());
			else if(!TextUtils.isEmpty(rapport.getFirstName().trim()) || !TextUtils.isEmpty(rapport.getLastName().trim()))
				viewHolder.nameView.setText(!TextUtils.isEmpty(rapport.getFirstName().trim()) ? rapport.getFirstName() : rapport.getLastName());
			else
				viewHolder.nameView.setText("");
			viewHolder.thumbnail.setVisibility(View.VISIBLE);
			viewHolder.thumbnail.setThumbnailImageForUser(rapport);

			if(isContactSelected(rapport.getUserId())){
				rapport.setIncluded(true);
				viewHolder.checkBox.setChecked(true);
			} else {
				rapport.setIncluded(false);
				viewHolder.checkBox.setChecked(false);
			}	
			// Re-applies the included flag that follows selectedContacts.
			viewHolder.checkBox.setChecked(rapport.isIncluded());
		} else if(mode == Mode.EMAILS){ 
			UserRef emails = (UserRef) getItem(position);
			if(!TextUtils.isEmpty(emails.getEmail()))
				viewHolder.nameView.setText(emails.getEmail());
			else
				viewHolder.nameView.setText("");
			// Email rows have no thumbnail, and their checkbox follows the item's own selected
			// flag rather than selectedContacts.
			viewHolder.thumbnail.setVisibility(View.GONE);
			viewHolder.checkBox.setChecked(emails.isSelected());
		}
		// The box has no change listener and ignores taps, so it only shows the state set above;
		// the caller's row handling owns selection.
		viewHolder.checkBox.setOnCheckedChangeListener(null);
		viewHolder.checkBox.setClickable(false);
		
		// Confirming removes the item at the position captured when this row was bound. In RAPPORT
		// mode the new size is reported to countListener; in WITTY_CONTACT the item is removed
		// without a count callback.
		viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				Rapport deleteObject = (Rapport) getItem(position);
				builder.setMessage("Do you want to remove " + deleteObject.getFirstName() +" " + deleteObject.getLastName() + "" +
						" as team member ?" );
				
				builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(mode == Mode.RAPPORT){ 
							rapport.getItems2().remove(position);
							if(countListener!=null){
								countListener.onCountChanged(rapport.getItems2().size());
							}
						}
						else if(mode == Mode.WITTY_CONTACT)
							witty.getItems2().remove(position);
						
						notifyDataSetChanged();
						dialog.dismiss();
					}
					
				});
					
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				
				builder.create().show();
			}
		});
	
		
		return view;
	}
	
	/**
	 * Takes effect on the next bind; nothing is redrawn here.
	 */
	public void enableCheckBoxes(){
		selectable = true;
	}
	
	/**
	 * Compares by user id in a linear scan and skips entries with an empty id. selectedContacts
	 * must be non-null.
	 */
	public boolean isContactSelected(String userId){	 
		boolean result = false;
		for(int i=0; i<selectedContacts.size(); i++){
			if(!TextUtils.isEmpty(selectedContacts.get(i).getUserId()) && selectedContacts.get(i).getUserId().equals(userId)){ 
				result = true;
				break;
			}
		}
		return result;
	}
	
	public void setCountListener(OnCountChangedListener listener){
		this.countListener = listener;
	}
	
	public boolean isTeamSelected(String uid){
		return !TextUtils.isEmpty(selectedTeam.getUid()) && selectedTeam.getUid().equalsIgnoreCase(uid);
	}

	/**
	 * Returns the same list the adapter reads, so changes by the caller show on the next bind.
	 */
	public ArrayList<Rapport> getSelectedContacts() {
		return selectedContacts;
	}

	/**
	 * The new list is used from the next bind; no redraw is triggered.
	 */
	public void setSelectedContacts(ArrayList<Rapport> selectedContacts) {
		this.selectedContacts = selectedContacts;
	}

	public WBTeam getSelectedTeam() {
		return selectedTeam;
	}

	public void setSelectedTeam(WBTeam selectedTeam) {
		this.selectedTeam = selectedTeam;
	}

	/**
	 * Stored as each row view's tag so recycled views reuse their looked-up children.
	 */
	public static class TeamMemberViewHolder{
		ThumbnailImageView thumbnail;
		CheckBox checkBox;
		TextView nameView;
		ImageView adminIcon;
		ImageView  deleteIcon;
	}
}
