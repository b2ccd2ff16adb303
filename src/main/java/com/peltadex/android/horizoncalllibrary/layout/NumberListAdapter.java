/*
 * Binds each ContactEntry to a row. It decides from Session whether the entry's value is online, a
 * known user or neither, and picks the state text, the colours and the click action from that.
 * Selection lives in the entries themselves: a click clears all selections through the owner,
 * marks its own entry, redraws the list and opens contact or invite options. getSelectedNumber
 * scans the entries for the marked one.
 */
package com.peltadex.android.horizoncalllibrary.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.peltadex.android.horizoncalllibrary.R;
import com.peltadex.android.horizoncalllibrary.Session;
import com.peltadex.android.horizoncalllibrary.ViewIds;

import java.util.List;

/**
 * The contact screen's numbers and e-mail addresses, one selectable at a time. Each row shows the
 * type, the state (online, offline, or invite for one who is no user) and the value.
 */
public class NumberListAdapter extends ArrayAdapter<ContactEntry> {

    private final ViewContactActivity owner;

    /** layoutRes is not used: the rows have their own layout. */
    public NumberListAdapter(ViewContactActivity owner, Context context, int layoutRes, List<ContactEntry> entries) {
        super(context, layoutRes, entries);
        this.owner = owner;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous entry's text, colours and listener, so every one
        // of them is set again below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.viewcontact_row, parent, false);
        final ContactEntry entry = getItem(position);
        final String value = entry.getValue();
        final boolean online = Session.isOnline(value);
        // A value with stored status data counts as a user even when it is offline.
        final boolean user = online || Session.getStatusData(new String[] { value }) != null;

        ((TextView) row.findViewById(ViewIds.textViewType)).setText(entry.getTypeLabel());
        TextView state = row.findViewById(ViewIds.textViewTypeColon);
        // Example: an offline user shows offlineText in purple, while a non-user shows emailText
        // for an e-mail address or inviteText for a number, both in light grey.
        state.setText(": " + (online ? owner.onlineText : user ? owner.offlineText
                : ViewContactActivity.isValidEmail(value) ? owner.emailText : owner.inviteText));
        state.setTextColor(online ? ViewContactActivity.statusGreenColor
                : user ? ViewContactActivity.statusPurpleColor : ViewContactActivity.lightGreyTextColor);
        CheckBox number = row.findViewById(ViewIds.checkBoxUseNumber);
        number.setText(value);
        number.setTextColor(user ? ViewContactActivity.horizonUserColor : ViewContactActivity.blackColor);
        number.setChecked(entry.isSelected());
        row.setBackgroundColor(entry.isSelected() ? ViewContactActivity.highlightColor : Color.TRANSPARENT);
        // user is captured when the row is bound, so the options shown on a click follow the
        // status as it was at that moment.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.clearSelections();
                entry.setSelected(true);
                // Redraws every row, so the previous selection loses its highlight and this one
                // gains it.
                notifyDataSetChanged();
                if (user) {
                    owner.showContactOptions(value);
                } else {
                    owner.showInviteOptions(value);
                }
            }
        });
        return row;
    }

    /** The selected entry's value, or null. */
    public String getSelectedNumber() {
        // Returns the first selected entry in list order.
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isSelected()) {
                return getItem(i).getValue();
            }
        }
        return null;
    }
}
