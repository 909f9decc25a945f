package com.mm.neopanicguard.neopg.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.objects.DynamicMenuButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This adapter is for first menu -app bar
 */
public final class SlideMenuAdapter extends BaseAdapter {
    // Returned for the meeting and journey, which have no row: negative, so no row position matches.
    private static final int MEETING_ID = -22;
    private static final int JOURNEY_ID = -23;
    /**
     * Defining static value of slide menu
     */
    private List<Integer> topMenuStaticItemTitleOrder = Arrays.asList(R.string.menu_array_home, R.string.menu_array_profile, R.string.menu_array_contacts);
    private int[] topMenuStaticItemIcons = {R.drawable.ic_menu_home, R.drawable.ic_menu_profile, R.drawable.ic_menu_friends};
    private List<Integer> bottomMenuStaticItemTitleOrder = Arrays.asList(R.string.menu_array_settings, R.string.menu_array_exit);
    private int[] bottomMenuStaticItemIcons = {R.drawable.ic_menu_settings, R.drawable.ic_menu_exit};

    /**
     * contains data of menu list
     */
    ArrayList<ItemClass> itemClasses;

    private Context context;
    private OnClickToItemListner onClickToItemListner;

    private boolean isEvidenceExists;

    private boolean isDynamicsExists;


    public void setOnClickToItemListner(OnClickToItemListner onClickToItemListner) {
        this.onClickToItemListner = onClickToItemListner;
    }

    /**
     * Constructor of adapte
     *
     * @param context
     */
    public SlideMenuAdapter(Context context) {
        itemClasses = new ArrayList<ItemClass>();
        this.context = context;
        //adding top static data
        for (int i = 0; i < topMenuStaticItemTitleOrder.size(); i++) {
            if (topMenuStaticItemTitleOrder.get(i) == R.string.menu_array_journey) {
            }
            if (topMenuStaticItemTitleOrder.get(i) == R.string.menu_array_contacts) {
            }
            if (topMenuStaticItemTitleOrder.get(i) == R.string.menu_array_profile) {
            }
            itemClasses.add(new ItemClass(topMenuStaticItemTitleOrder.get(i), null, topMenuStaticItemIcons[i], null));
        }

        //looking evidence button data on android and add to button to first menu list
        isEvidenceExists = Session.getInstance().getLoginResponse().evidenceButton != null
                && Session.getInstance().getLoginResponse().evidenceButton.enabled > 0;
        if (isEvidenceExists) {
            ItemClass itemClass = new ItemClass(-1, Session.getInstance().getLoginResponse().evidenceButton.title, -1, Session.getInstance().getLoginResponse().evidenceButton.drawable);
            itemClass.isEvidence = true;
            itemClasses.add(itemClass);
        }

        //looking if we have dynamic button and add it to menu list

        isDynamicsExists = Session.getInstance().getLoginResponse().dynamicMenuButtons != null
                && Session.getInstance().getLoginResponse().dynamicMenuButtons.size() > 0;

        if (isDynamicsExists)
            for (DynamicMenuButton dynamicMenuButton : Session.getInstance().getLoginResponse().dynamicMenuButtons) {
                ItemClass itemClass = new ItemClass(-1, dynamicMenuButton.title, -1, dynamicMenuButton.drawable);
                itemClass.isDynamic = true;
                itemClass.urlForButton = dynamicMenuButton.linkUrl;
                itemClasses.add(itemClass);
            }


        //adding bottom static data
        for (int i = 0; i < bottomMenuStaticItemTitleOrder.size(); i++)
            itemClasses.add(new ItemClass(bottomMenuStaticItemTitleOrder.get(i), null, bottomMenuStaticItemIcons[i], null));
    }


    /**
     * Returten index for Home item
     *
     * @return
     */
    public int getHomeIndex() {
        for (ItemClass i : itemClasses) {
            if (i.textInt == R.string.menu_array_home) {
                return itemClasses.indexOf(i);
            }
        }
        return -1;
    }




    /**
     * Returten index for Profile item
     *
     * @return
     */
    public int getProfileIndex() {
        for (ItemClass i : itemClasses) {
            if (i.textInt == R.string.menu_array_profile) {
                return itemClasses.indexOf(i);
            }
        }
        return -1;
    }

    /**
     * Returten index for Journey item
     *
     * @return
     */
    public int getJourneyIndex() {
        for (ItemClass i : itemClasses) {
            if (i.textInt == R.string.menu_array_journey) {
                return itemClasses.indexOf(i);
            }
        }
        return JOURNEY_ID;
    }

    /**
     * Returten index for Contacts item
     *
     * @return
     */
    public int getContactsIndex() {
        for (ItemClass i : itemClasses) {
            if (i.textInt == R.string.menu_array_contacts) {
                return itemClasses.indexOf(i);
            }
        }
        return -1;
    }

    /**
     * Returten index for Meeting item
     *
     * @return
     */
    public int getMeetingIndex() {
        for (ItemClass i : itemClasses) {
            if (i.textInt == R.string.menu_array_meeting) {
                return itemClasses.indexOf(i);
            }
        }
        return MEETING_ID;
    }

    /**
     * Returten index for Settings item
     *
     * @return
     */
    public int getSettingsIndex() {
        for (ItemClass i : itemClasses) {
            if (i.textInt == R.string.menu_array_settings) {
                return itemClasses.indexOf(i);
            }
        }
        return -1;
    }

    /**
     * Returten index for Exit item
     *
     * @return
     */
    public int getExitIndex() {
        for (ItemClass i : itemClasses) {
            if (i.textInt == R.string.menu_array_exit) {
                return itemClasses.indexOf(i);
            }
        }
        return -1;
    }


    /**
     * Check if selected position are home position
     *
     * @param position
     * @return
     */
    public boolean isHome(int position) {
        if (position == getHomeIndex())
            return true;
        return false;
    }


    /**
     * Check if selected position are Profile position
     *
     * @param position
     * @return
     */
    public boolean isProfile(int position) {
        if (position == getProfileIndex())
            return true;
        return false;
    }

    /**
     * Check if selected position are Journey position
     *
     * @param position
     * @return
     */
    public boolean isJourney(int position) {
        if (position == getJourneyIndex())
            return true;
        return false;
    }

    /**
     * Check if selected position are Contacts position
     *
     * @param position
     * @return
     */
    public boolean isContacts(int position) {
        if (position == getContactsIndex())
            return true;
        return false;
    }


    /**
     * Check if selected position are Meeting position
     *
     * @param position
     * @return
     */
    public boolean isMeeting(int position) {
        if (position == getMeetingIndex())
            return true;
        return false;
    }

    /**
     * Check if selected position are Dynamic button position
     *
     * @param position
     * @return
     */
    public boolean isDynamic(int position) {
        if (position != -1 && position != MEETING_ID && position != JOURNEY_ID)
            return itemClasses.get(position).isDynamic;
        return false;
    }


    /**
     * Check if selected position are Evidence button position
     *
     * @param position
     * @return
     */
    public boolean isEvidence(int position) {
        if (position != -1 && position != MEETING_ID && position != JOURNEY_ID) {
            return itemClasses.get(position).isEvidence;
        }
        return false;
    }

    ;

    /**
     * Check if selected position are Settings position
     *
     * @param position
     * @return
     */
    public boolean isSettings(int position) {
        if (position == getSettingsIndex())
            return true;
        return false;
    }

    /**
     * Check if selected position are Exit buttons position
     *
     * @param position
     * @return
     */
    public boolean isExit(int position) {
        if (position == getExitIndex())
            return true;
        return false;
    }

    /**
     * This method is for return right link from dyna
     * mic button
     *
     * @param position
     * @return
     */
    public String getUrlForButton(int position) {
        if (position != -1 && position != MEETING_ID && position != JOURNEY_ID) {
            if (itemClasses.get(position).isDynamic)
                return itemClasses.get(position).urlForButton;
            else
                return "";
        }
        return "";
    }


    @Override
    public int getCount() {
        return itemClasses.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);

        final ItemClass itemClass = itemClasses.get(position);
        View view = inflater.inflate(R.layout.item_menu_list, null);
        TextView textView = (TextView) view.findViewById(R.id.textView4);

        textView.setSelected(true);
        if (itemClass.textInt != -1) {
            textView.setText(itemClass.textInt);
            textView.setCompoundDrawablesWithIntrinsicBounds(itemClass.drawableInt, 0, 0, 0);
            textView.getCompoundDrawables()[0].setColorFilter(context.getResources().getColor(R.color.menu_icon_color), PorterDuff.Mode.MULTIPLY);
        } else {
            textView.setText(itemClass.textString);
            textView.setCompoundDrawablesWithIntrinsicBounds(itemClass.drawable, null, null, null);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickToItemListner.selectedItemPosition(position);


            }
        });

        parent.getParent();
        return view;
    }

    /**
     * listener for selected item
     */
    public interface OnClickToItemListner {
        public void selectedItemPosition(int position);
    }

    /**
     * Class for menu list item data
     */
    public static class ItemClass {
        boolean isDynamic = false;

        boolean isEvidence = false;

        String urlForButton = null;

        int textInt;
        String textString;
        int drawableInt;
        Drawable drawable;

        public ItemClass(int textInt, String textString, int drawableInt, Drawable drawable) {
            this.textInt = textInt;
            this.textString = textString;
            this.drawableInt = drawableInt;
            this.drawable = drawable;
        }


    }


}
