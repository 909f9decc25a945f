/*
 * Shows a chain of tutorial dialogs loaded from a JSON asset and remembers, for each tutorial
 * type, whether it was finished. The constructor parses the asset into a map from screen number to
 * screen data, and showTutorial opens the lowest-numbered screen. Each dialog button then either
 * shows the screen named by its action, starts a test alert, or skips. Some screen numbers first
 * navigate the host MainActivity or open its right drawer, so the dialog can point at a menu row.
 * Completion flags live in private shared preferences, where needShowTutorial reads them and
 * resetTutorials clears them.
 */
package com.mm.neopanicguard.neopg.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.activity.AlarmActivity_;
import com.mm.neopanicguard.neopg.activity.MainActivity;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.fragment.dialogs.TutorialScreenDialog;
import com.mm.neopanicguard.neopg.objects.TutorialEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;

public class TutorialHelper {

    /**
     * Preference keys, one per TutorialType, each set to true once that tutorial is finished or
     * skipped.
     */
    private static final String TUTORIAL_MAIN_EXTRA = "TUTORIAL_MAIN_EXTRA";
    private static final String TUTORIAL_MEETING_EXTRA = "TUTORIAL_MEETING_EXTRA";
    private static final String TUTORIAL_JOURNEY_EXTRA = "TUTORIAL_JOURNEY_EXTRA";
    private static final String TUTORIAL_PREFS = "TUTORIAL_PREFS";

    private static final String TUTORIAL_DIALOG_TAG = "TUTORIAL_DIALOG_TAG";
    /**
     * Screen numbers from the JSON that need navigation before their dialog: 1 and 2 open the
     * drawer and focus a row, while 3 and 4 select a menu item.
     */
    private static final int CONTACT_TUTORIAL = 1;
    private static final int SETTINGS_TUTORIAL = 2;
    private static final int PROFILE_TUTORIAL = 3;
    private static final int ALERT_TUTORIAL = 4;

    public enum TutorialType {
        MAIN("tutorial_screens"),
        MEETING("meeting_screen"),
        JOURNEY("journey_screen");

        /**
         * Name of the asset file that holds this tutorial's screens.
         */
        String fileName;

        TutorialType(String fileName) {
            this.fileName = fileName;
        }
    }

    private FragmentActivity activity;
    private TutorialType type;
    private TreeMap<Integer, TutorialEntity> tutorialData;

    public TutorialHelper(FragmentActivity mainActivity, TutorialType type) {
        this.activity = mainActivity;
        this.type = type;
        // Parsed once here, and every later lookup uses this map; wherever navigation is needed
        // the activity is cast to MainActivity, so those screens assume that host.
        tutorialData = readData(activity, type.fileName);
    }

    /**
     * Clears all three flags, so needShowTutorial returns true for every type afterwards.
     */
    public static void resetTutorials(Context context) {
        context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE).edit().putBoolean(TUTORIAL_MAIN_EXTRA, false).apply();
        context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE).edit().putBoolean(TUTORIAL_MEETING_EXTRA, false).apply();
        context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE).edit().putBoolean(TUTORIAL_JOURNEY_EXTRA, false).apply();
    }

    public static boolean needShowTutorial(Context context, TutorialType type) {
        String extraName = "";
        switch (type) {
            case MAIN:
                extraName = TUTORIAL_MAIN_EXTRA;
                break;
            case MEETING:
                extraName = TUTORIAL_MEETING_EXTRA;
                break;
            case JOURNEY:
                extraName = TUTORIAL_JOURNEY_EXTRA;
                break;
        }
        // A missing flag reads as false, so a tutorial that was never finished is shown.
        return !context.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE).getBoolean(extraName, false);
    }

    /**
     * Called only from the TEST_ALERT and SKIP buttons, so moving from screen to screen leaves the
     * flag unset.
     */
    private void setTutorialShowed() {
        String extraName = "";
        switch (type) {
            case MAIN:
                extraName = TUTORIAL_MAIN_EXTRA;
                break;
            case MEETING:
                extraName = TUTORIAL_MEETING_EXTRA;
                break;
            case JOURNEY:
                extraName = TUTORIAL_JOURNEY_EXTRA;
                break;
        }
        activity.getSharedPreferences(TUTORIAL_PREFS, Context.MODE_PRIVATE).edit().putBoolean(extraName, true).apply();
    }

    private int getStarterIndex() {
        int minIndex;
        // Takes the first key, then scans for any smaller one; an empty map fails here on
        // indexes[0]. Because the map is a TreeMap, the first key is already the minimum, e.g.
        // keys 0, 1, 5 give 0.
        Object[] indexes = tutorialData.keySet().toArray();
        minIndex = (int) indexes[0];
        for (Object index : indexes) {
            int intIndex = (int) index;
            if (intIndex < minIndex) {
                minIndex = intIndex;
            }
        }
        return minIndex;
    }

    public void showTutorial() {
        showTutorialScreen(getStarterIndex());
    }

    private void openDrawer(final int index) {
        // If the drawer is already open, no open event will come, so the focus view is found at
        // once.
        if (((MainActivity) activity).drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            findFocusView(index);
        } else {
            DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View view, float v) {
                }

                @Override
                public void onDrawerOpened(View view) {
                    // The listener removes itself after the first open, so later drawer openings
                    // don't show the screen again.
                    findFocusView(index);
                    ((MainActivity) activity).drawerLayout.removeDrawerListener(this);
                }

                @Override
                public void onDrawerClosed(View view) {
                }

                @Override
                public void onDrawerStateChanged(int i) {
                }
            };

            ((MainActivity) activity).drawerLayout.addDrawerListener(listener);
            ((MainActivity) activity).drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    private void findFocusView(int index) {
        // Stays -1 for screens other than contacts and settings; ViewGroup.getChildAt returns null
        // for that, so the dialog then has no focus view. The adapter index is used as a position
        // among the list's current child views.
        int childId = -1;
        if (index == CONTACT_TUTORIAL) {
            childId = ((MainActivity) activity).sideMenuAdapter.getContactsIndex();
        } else if (index == SETTINGS_TUTORIAL) {
            childId = ((MainActivity) activity).sideMenuAdapter.getSettingsIndex();
        }
        View v = ((ListView) activity.findViewById(R.id.left_drawerlist)).getChildAt(childId);
        showTutorialScreen(index, v);
    }

    private void showTutorialScreen(int index) {
        showTutorialScreen(index, null, null);
    }

    private void showTutorialScreen(int index, View v) {
        showTutorialScreen(index, v, null);
    }

    private void showTutorialScreen(int index, View v, FragmentActivity activity) {
        // A passed activity overrides the stored one, but the one- and two-argument forms always
        // pass null.
        FragmentActivity act = (activity != null) ? activity : this.activity;
        // The index must be a key of the parsed map; a missing key gives null, and the next line
        // throws.
        TutorialEntity entity = tutorialData.get(index);
        TutorialScreenDialog dialog = TutorialScreenDialog.newInstance(entity);
        dialog.setOnPrimaryClickListener(getOnClickListener(entity.getPrimaryAction(), dialog));
        dialog.setOnSecondaryClickListener(getOnClickListener(entity.getSecondaryAction(), dialog));
        if (v != null) {
            dialog.setFocusView(v);
        }
        dialog.show(act.getSupportFragmentManager(), TUTORIAL_DIALOG_TAG);
    }

    private void startTestAlert() {
        // A test alarm is refused while a journey or a meeting is running, and an error dialog is
        // shown instead; that branch casts the activity to ActionBarActivity.
        if (!Session.isJourneyStart && !Session.isMeetingRunning) {
            Intent i = new Intent();
            // The isTestAlarm extra marks this start of AlarmActivity_ as a test run.
            i.putExtra("isTestAlarm", true);
            i.setClass(activity.getApplicationContext(), AlarmActivity_.class);
            activity.startActivity(i);
        } else {
            Utils.showErrorDialog((ActionBarActivity) activity, activity.getString(R.string.test_alert_error));
        }
    }

    private View.OnClickListener getOnClickListener(final TutorialEntity.TutorialAction action, final TutorialScreenDialog dialog) {
        // Taken now: SHOW_SCREEN is one shared constant, whose number the next action read sets again.
        final int screen = action.getScreenNum();
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button closes its own dialog before acting, whatever the action.
                dialog.dismiss();
                switch (action) {
                    case TEST_ALERT:
                        setTutorialShowed();
                        startTestAlert();
                        break;
                    case SHOW_SCREEN:
                        // The action carried the next screen number, which is used as the map key.
                        switch (screen) {
                            case CONTACT_TUTORIAL:
                                // The contacts and settings rows live in the drawer, so the next
                                // dialog waits for the drawer to open and then targets that row.
                                openDrawer(screen);
                                break;
                            case SETTINGS_TUTORIAL:
                                openDrawer(screen);
                                break;
                            case PROFILE_TUTORIAL:
                                MainActivity act = ((MainActivity) activity);
                                // The profile and alert screens first switch the main content to
                                // the profile or settings item, then show their dialog without a
                                // focus view.
                                act.selectItem(act.sideMenuAdapter.getProfileIndex());
                                showTutorialScreen(screen);
                                break;
                            case ALERT_TUTORIAL:
                                act = ((MainActivity) activity);
                                act.selectItem(act.sideMenuAdapter.getSettingsIndex());
                                showTutorialScreen(screen);
                                break;
                            default:
                                // Any other screen number just shows that screen's dialog.
                                showTutorialScreen(screen);
                                break;
                        }
                        break;
                    case SKIP:
                        // Skip records the tutorial as done and shows nothing further.
                        setTutorialShowed();
                        break;
                }
            }
        };
    }

    /**
     * Reads the asset line by line and joins the lines without separators; on an IOException, the
     * text read so far is still parsed. Gson turns the JSON object's string keys into Integer map
     * keys.
     */
    private TreeMap<Integer, TutorialEntity> readData(Context context, String fileName) {
        BufferedReader reader = null;
        StringBuilder b = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                b.append(mLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Gson gson = new Gson();
        return gson.fromJson(b.toString(), new TypeToken<TreeMap<Integer, TutorialEntity>>() {
        }.getType());
    }
}
