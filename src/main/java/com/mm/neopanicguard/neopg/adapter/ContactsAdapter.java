/*
 * Feeds a sticky-header grid in which each header is a contact group and the items under it are
 * that group's contacts. updateData flattens a group-to-contacts map into two parallel structures.
 * contactsContainers holds the sections, ordered by creation time and ending with an empty footer
 * section. contactsList holds every contact in that same section order. Section sizes therefore
 * line up with flat positions, which removeContact relies on to find an item's group. Views report
 * user actions (add, open or remove a contact, remove or toggle a group, create a group) through
 * ContactActivityInterface. editMode decides whether remove controls show.
 */
package com.mm.neopanicguard.neopg.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.objects.OneContactResponseXML;
import com.mm.neopanicguard.neopg.objects.OneGroupResponseXML;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class ContactsAdapter extends BaseAdapter implements
		StickyGridHeadersBaseAdapter {

	/**
	 * Together these two values mark the synthetic last section. A group with this id and this
	 * name, ignoring case, would also be drawn as the create-group header.
	 */
	private final static String FOOTER_ID = "-1";
	private final static String FOOTER = "footer";

	private LayoutInflater inflater;

	private ArrayList<ContactsContainer> contactsContainers;
	private ArrayList<OneContactResponseXML> contactsList;
	private ContactActivityInterface contactsListner;

	/**
	 * Read only while binding views, so a change shows once the grid rebinds, for example after
	 * notifyDataSetChanged.
	 */
	private boolean editMode = false;

	public void setContactsListner(ContactActivityInterface contactsListner) {
		this.contactsListner = contactsListner;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void updateData(
			HashMap<OneGroupResponseXML, ArrayList<OneContactResponseXML>> map) {
		contactsList = new ArrayList<OneContactResponseXML>();
		contactsContainers = new ArrayList<ContactsAdapter.ContactsContainer>();
		// HashMap keys come in no set order, so the sort is what fixes the section order:
		// ascending by each group's created time.
		for (OneGroupResponseXML oneGroupResponseXML : map.keySet()) {
			contactsContainers.add(new ContactsContainer(oneGroupResponseXML,
					map.get(oneGroupResponseXML)));
			Collections.sort(contactsContainers, new DateComparator());
		}
		// Flattening after sorting keeps positions in section order. Sections of 2 and 3 contacts
		// give flat positions 0–1 and then 2–4.
		for (ContactsContainer contacts : contactsContainers) {
			contactsList.addAll(contacts.oneContactResponseXMLs);
		}
		// The footer adds a header but no items, so getNumHeaders is one more than the number of
		// groups while getCount stays the sum of the real sections.
		addFooter();
	}

	public ContactsAdapter(Context context,
			HashMap<OneGroupResponseXML, ArrayList<OneContactResponseXML>> map,
			ContactActivityInterface contactActivityInterface) {
		this.contactsListner = contactActivityInterface;
		inflater = LayoutInflater.from(context);

		// The map must be non-null, since updateData iterates it and the list fields stay null
		// until it runs.
		updateData(map);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	private void addFooter() {
		OneGroupResponseXML oneGroupResponseXML = new OneGroupResponseXML();
		oneGroupResponseXML.id = FOOTER_ID;
		oneGroupResponseXML.name = FOOTER;
		contactsContainers.add(new ContactsContainer(oneGroupResponseXML,
				new ArrayList<OneContactResponseXML>()));
	}

	@Override
	public int getCountForHeader(int header) {
		// Header indexes include the footer as the last one, whose count is 0.
		return contactsContainers.get(header).oneContactResponseXMLs.size();
	}

	@Override
	public int getNumHeaders() {
		return contactsContainers.size();
	}

	@Override
	public int getCount() {
		return contactsList.size();
	}

	public static class ContactsContainer {

		private OneGroupResponseXML oneGroupResponseXML;
		private ArrayList<OneContactResponseXML> oneContactResponseXMLs;

		public ContactsContainer(
				OneGroupResponseXML oneGroupResponseXML,
				ArrayList<OneContactResponseXML> oneContactResponseXMLs) {
			this.oneGroupResponseXML = oneGroupResponseXML;
			this.oneContactResponseXMLs = oneContactResponseXMLs;
		}

	}

	@Override
	public Object getItem(int position) {
		return contactsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the data is rebuilt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem vi;
		// Recycled cells keep their holder in the tag, so views are looked up only once per
		// inflated cell.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_contact, parent, false);
			vi = new ViewHolderItem();
			vi.init(convertView);
			convertView.setTag(vi);
		} else {
			vi = (ViewHolderItem) convertView.getTag();
		}

		final OneContactResponseXML oneContactResponseXML = contactsList
				.get(position);

		// The add cell is recognised by id "-1" plus the name "AddToGroup". Its tap passes that
		// entry's current group to addContact.
		if (oneContactResponseXML.id.equalsIgnoreCase(FOOTER_ID)
				&& oneContactResponseXML.name.equalsIgnoreCase("AddToGroup")) {
			vi.add.setVisibility(View.VISIBLE);
			vi.imageContact.setVisibility(View.GONE);
			vi.contactName.setText(R.string.add);
			vi.imageRemoveContact.setVisibility(View.GONE);

			// Listeners read the position from the view's tag rather than capturing it, so a
			// recycled cell always acts on the row it was last bound to.
			vi.add.setTag(position);

			View.OnClickListener onClickListenerAddContact = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					contactsListner
							.addContact(contactsList.get(position).current);
				}
			};

			vi.add.setOnClickListener(onClickListenerAddContact);
		} else {
			// A recycled cell may have been an add cell, so its visibility and click state are
			// reset here.
			convertView.setOnClickListener(null);
			vi.imageContact.setVisibility(View.VISIBLE);
			vi.add.setVisibility(View.GONE);
			vi.contactName.setText(oneContactResponseXML.name);
			if (editMode) {
				vi.imageRemoveContact.setVisibility(View.VISIBLE);
			} else {
				vi.imageRemoveContact.setVisibility(View.GONE);
			}

			View.OnClickListener onClickListenerRemoveContact = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    removeContact(position);
                }
            };

            // Returning true consumes the long press, so releasing it does not also run the click
            // handler, which opens the contact.
            View.OnLongClickListener onLongClickListenerRemoveContact = new View.OnLongClickListener() {
                @Override
				public boolean onLongClick(View v) {
					int position = (Integer) v.getTag();
					removeContact(position);
					return true;
				}
			};

			vi.imageRemoveContact.setTag(position);
			vi.imageRemoveContact
					.setOnClickListener(onClickListenerRemoveContact);

			vi.imageContact.setTag(position);
			// On a contact avatar, a tap opens the contact and a long press asks to remove it, the
			// same as tapping the remove icon.
			vi.imageContact.setOnClickListener(onClickListenerOpenContact);
			vi.imageContact.setOnLongClickListener(onLongClickListenerRemoveContact);

		}

		return convertView;
	}

	/**
	 * Shared by all cells; it relies on the position tag set in getView.
	 */
	View.OnClickListener onClickListenerOpenContact = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			contactsListner.openContact(contactsList.get(position).id);
		}
	};

	/**
	 * The loop walks section sizes until the one holding itemPosition. With sizes 2 and 3 and
	 * itemPosition 3, 0+2<=3 moves first to 2 and header to 1, then 2+3<=3 fails, so section 1's
	 * group name is used.
	 */
	private void removeContact(int itemPosition) {
		// the group is the section this position falls in: one contact object is listed under each of hers
		int header = 0, first = 0;
		while (first + getCountForHeader(header) <= itemPosition) first += getCountForHeader(header++);
		String groupName = contactsContainers.get(header).oneGroupResponseXML.name;
		String contactId = contactsList.get(itemPosition).id;
		contactsListner.showRemoveContact(groupName, contactId);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A new header view is inflated on every call and convertView is ignored, so no listener
		// state is carried over between headers.
		convertView = inflater.inflate(R.layout.item_header_contacts, parent,
				false);
		ViewHolderHeader holderHeader = new ViewHolderHeader();
		holderHeader.init(convertView);

		final OneGroupResponseXML groupResponseXML = contactsContainers.get(
				position).oneGroupResponseXML;

		if (groupResponseXML.id.equalsIgnoreCase(FOOTER_ID)
				&& groupResponseXML.name.equalsIgnoreCase(FOOTER)) {
			// The footer section gets the create-group layout in place of a normal header, and
			// tapping it calls showCreateNewGroup.
			convertView = inflater.inflate(R.layout.group_create, null, false);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					contactsListner.showCreateNewGroup();
				}
			});
		} else {
			holderHeader.grout_title_text_view.setText(groupResponseXML.name);

			// Remove controls appear only in edit mode and only for non-default groups. There,
			// tapping either the icon or the title asks to remove the group.
			if (editMode) {
				holderHeader.imageRemoveGroup.setTag(position);
				holderHeader.grout_title_text_view.setTag(position);
				Log.i(getClass().getSimpleName(), "is_default = "
						+ groupResponseXML.is_default);

				if (!groupResponseXML.isDefailtGroup()) {
					holderHeader.imageRemoveGroup.setVisibility(View.VISIBLE);
					holderHeader.imageRemoveGroup
							.setOnClickListener(onClickListenerRemoveGroup);
					holderHeader.grout_title_text_view
							.setOnClickListener(onClickListenerRemoveGroup);
				} else {
					// INVISIBLE rather than GONE keeps the title's place in the layout the same as
					// for removable groups.
					holderHeader.imageRemoveGroup.setVisibility(View.INVISIBLE);
					holderHeader.imageRemoveGroup.setOnClickListener(null);
					holderHeader.grout_title_text_view.setOnClickListener(null);
				}
			} else {
				holderHeader.imageRemoveGroup.setVisibility(View.INVISIBLE);
				holderHeader.imageRemoveGroup.setOnClickListener(null);
				holderHeader.grout_title_text_view.setOnClickListener(null);
			}

			// Status "1" means active. The state is set before the listener is attached, so this
			// initial setChecked does not call setGroupActiveted.
			holderHeader.toggleButton.setChecked(groupResponseXML.status
					.equalsIgnoreCase("1"));

			holderHeader.toggleButton
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							contactsListner.setGroupActiveted(isChecked,
									groupResponseXML);
						}
					});
		}

		return convertView;
	}

	View.OnClickListener onClickListenerRemoveGroup = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The position tag is a header index. removeGroup receives the group's name, not its
			// id.
			int position = (Integer) v.getTag();
			contactsListner
					.removeGroup(contactsContainers.get(position).oneGroupResponseXML.name);
		}
	};

	static class ViewHolderHeader {

		TextView grout_title_text_view;
		ImageView imageRemoveGroup;
		ToggleButton toggleButton;

		void init(View v) {
			grout_title_text_view = (TextView) v
					.findViewById(R.id.grout_title_text_view);
			imageRemoveGroup = (ImageView) v.findViewById(R.id.removeGroup);
			toggleButton = (ToggleButton) v.findViewById(R.id.toggleEnableGroup);
		}
	}

	static class ViewHolderItem {

		TextView contactName;
		ImageView imageContact;
		ImageView imageRemoveContact;
		ImageView add;

		void init(View v) {
			contactName = (TextView) v.findViewById(R.id.user_name_textview);
			imageContact = (ImageView) v.findViewById(R.id.avatar);
			imageRemoveContact = (ImageView) v.findViewById(R.id.delete_button);
			add = (ImageView) v.findViewById(R.id.add);
		}
	}

	public static class DateComparator implements
			Comparator<ContactsContainer> {

		/**
		 * Dates must match "yyyy-MM-dd HH:mm:ss". A new comparator, and so a new format, is made
		 * for each sort call.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");

		@Override
		public int compare(ContactsContainer one, ContactsContainer two) {

			int result = 0;
			try {
				result = dateFormat.parse(one.oneGroupResponseXML.created)
						.compareTo(
								dateFormat
										.parse(two.oneGroupResponseXML.created));
			} catch (ParseException e) {
				// An unparsable created value leaves result at 0, so that pair compares as equal
				// and keeps its relative order.
				e.printStackTrace();
			}
			return result;
		}
	}

	public interface ContactActivityInterface {
		void addContact(OneGroupResponseXML current);

		void showRemoveContact(String groupName, String contactId);

		void removeGroup(String nameGroup);

		void setGroupActiveted(boolean isChecked,
                               OneGroupResponseXML groupResponseXML);

		void showCreateNewGroup();

		void openContact(String id);
	}
}
