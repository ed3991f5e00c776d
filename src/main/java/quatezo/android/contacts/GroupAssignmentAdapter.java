package quatezo.android.contacts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.MobileClientApp;
import quatezo.android.app.commmuni5.R;
import quatezo.android.datamodel.Contact;
import quatezo.android.datamodel.ContactGroup;
import quatezo.android.datamodel.Data;
import quatezo.android.util.Utilities;

/**
 * The contact's group assignment in the contact details: one expandable row naming the groups the
 * contact is in; expanded, every group the contact may join, checked when it is a member. Tapping
 * a group adds the contact to it or removes it, on the server and locally.
 */
public class GroupAssignmentAdapter extends BaseExpandableListAdapter {
    private static final String LOG_TAG = GroupAssignmentAdapter.class.getSimpleName();

    private final Activity mActivity;
    private final Contact mContact;
    private final ExpandableListView mListView;
    private List<ContactGroup> mGroups;

    public GroupAssignmentAdapter(Activity activity, Contact contact, ExpandableListView listView) {
        mActivity = activity;
        mContact = contact;
        mListView = listView;
        mGroups = new ArrayList<>(Data.getContactGroups().getAssignableGroupList());

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                toggleAssignment(mGroups.get(childPosition));
                return true;
            }
        });
        // The list sits in the scrolling details, so it is made as high as its rows.
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                fitHeight();
            }
        });
        mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                fitHeight();
            }
        });
    }

    private void toggleAssignment(ContactGroup group) {
        if (!AppUtility.canSendPalRequests()) {
            Utilities.showToast(R.string.network_unavailable);
            return;
        }
        if (group.containsContact(mContact)) {
            ClientLog.i(LOG_TAG, "remove " + mContact.getFullName() + " from group " + group.getServerName());
            MobileClientApp.sPalService.palContactRemoveFromGroup(mContact, group);
            group.removeContact(mContact);
        } else {
            ClientLog.i(LOG_TAG, "add " + mContact.getFullName() + " to group " + group.getServerName());
            MobileClientApp.sPalService.palContactAddToGroup(mContact, group);
            group.addContact(mContact);
        }
        Data.writeContactGroup(group);
        notifyDataSetChanged();
    }

    private void fitHeight() {
        int height = 0;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mListView.getWidth(), View.MeasureSpec.AT_MOST);
        View header = getGroupView(0, mListView.isGroupExpanded(0), null, mListView);
        header.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
        height += header.getMeasuredHeight();
        if (mListView.isGroupExpanded(0)) {
            for (int i = 0; i < getChildrenCount(0); i++) {
                View child = getChildView(0, i, i == getChildrenCount(0) - 1, null, mListView);
                child.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
                height += child.getMeasuredHeight();
            }
            height += mListView.getDividerHeight() * getChildrenCount(0);
        }
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = height;
        mListView.setLayoutParams(params);
    }

    @Override
    public int getGroupCount() {
        return 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mGroups.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mActivity).inflate(android.R.layout.simple_expandable_list_item_2, parent, false);
        }
        List<String> names = new ArrayList<>();
        for (ContactGroup group : mGroups) {
            if (group.containsContact(mContact)) {
                names.add(group.getDisplayName());
            }
        }
        ((TextView) v.findViewById(android.R.id.text1)).setText(R.string.contactgroup_groups);
        ((TextView) v.findViewById(android.R.id.text2)).setText(TextUtils.join(", ", names));
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = LayoutInflater.from(mActivity).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        ContactGroup group = mGroups.get(childPosition);
        CheckedTextView textView = (CheckedTextView) v.findViewById(android.R.id.text1);
        textView.setText(group.getDisplayName());
        textView.setChecked(group.containsContact(mContact));
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
