/*
 * Collects the distinct names of the device's accounts from AccountManager, in the order it
 * returns them. Any exception is logged and the names gathered so far are returned, so the list
 * may be empty but is never null.
 */
package com.torderel.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

public class AccountUtils
{

        public static ArrayList<String> getAccountNames(Context context)
        {
                ArrayList<String> lst = new ArrayList<String>();
                try {
                        // A null type asks for accounts of every type.
                        Account[] accounts = AccountManager.get(context).getAccountsByType(null);
                        for (Account account : accounts) {
                                if (lst.contains(account.name)) {
                                        // ignore doublet
                                } else {
                                        lst.add(account.name);
                                }
                        }
                }

                catch (Exception e) {
                        e.printStackTrace();
                        Log.i("Exception", "Exception:" + e);
                }
                return lst;
        }

}
