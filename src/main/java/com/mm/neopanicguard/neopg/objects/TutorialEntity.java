/*
 * Holds one tutorial screen as Gson reads it from JSON fields marked @Expose, and passes it
 * between Android components as a Parcelable. The two button action strings become a
 * TutorialAction only when asked for: skip, test_alert, or otherwise a SHOW_SCREEN whose target
 * number is parsed from the digits in the string. The Parcel constructor must read the fields in
 * exactly the order writeToParcel writes them.
 */
package com.mm.neopanicguard.neopg.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Scanner;

public class TutorialEntity implements Parcelable{
    public TutorialAction getPrimaryAction(){
        return getAction(onPrimaryButton);
    }

    public TutorialAction getSecondaryAction(){
        return getAction(onSecondaryButton);
    }

    /**
     * Matching of skip and test_alert ignores case. Any other value is treated as a screen
     * reference, so a null value, or one with no digits, makes Scanner throw instead of returning.
     */
    private TutorialAction getAction(String onButton) {
        TutorialAction tutorialAction;
        if("skip".equalsIgnoreCase(onButton)){
            tutorialAction = TutorialAction.SKIP;
        } else if("test_alert".equalsIgnoreCase(onButton)){
            tutorialAction = TutorialAction.TEST_ALERT;
        } else {
            tutorialAction = TutorialAction.SHOW_SCREEN;
            // the screen number is the first run of digits in the action value
            Scanner scanner = new Scanner(onButton);
            // Runs of non-digits act as the delimiter, so leading text is skipped: screen_3 yields
            // 3 and next_12_a yields 12. The number is stored on the SHOW_SCREEN constant and read
            // back with getScreenNum.
            tutorialAction.setScreenNum(scanner.useDelimiter("\\D+").nextInt());
        }
        return tutorialAction;
    }

    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("description")
    public String description;
    @Expose
    @SerializedName("num_dots")
    public Integer numDots;
    @Expose
    @SerializedName("current_dot")
    public Integer currentDot;
    @Expose
    @SerializedName("primary_button_title")
    public String primaryButtonTitle;
    @Expose
    @SerializedName("secondary_button_title")
    public String secondaryButtonTitle;
    @Expose
    @SerializedName("on_primary_button")
    public String onPrimaryButton;
    @Expose
    @SerializedName("on_secondary_button")
    public String onSecondaryButton;

    public TutorialEntity() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.description);
        // writeValue is used for the Integer fields so that a null keeps its null through the
        // round trip, which writeInt could not do.
        dest.writeValue(this.numDots);
        dest.writeValue(this.currentDot);
        dest.writeString(this.primaryButtonTitle);
        dest.writeString(this.secondaryButtonTitle);
        dest.writeString(this.onPrimaryButton);
        dest.writeString(this.onSecondaryButton);
    }

    protected TutorialEntity(Parcel in) {
        this.title = in.readString();
        this.description = in.readString();
        this.numDots = (Integer) in.readValue(Integer.class.getClassLoader());
        this.currentDot = (Integer) in.readValue(Integer.class.getClassLoader());
        this.primaryButtonTitle = in.readString();
        this.secondaryButtonTitle = in.readString();
        this.onPrimaryButton = in.readString();
        this.onSecondaryButton = in.readString();
    }

    public static final Creator<TutorialEntity> CREATOR = new Creator<TutorialEntity>() {
        @Override
        public TutorialEntity createFromParcel(Parcel source) {
            return new TutorialEntity(source);
        }

        @Override
        public TutorialEntity[] newArray(int size) {
            return new TutorialEntity[size];
        }
    };

    /**
     * TEST_ALERT and SKIP carry -1 as their screen number. Only SHOW_SCREEN's number is set during
     * parsing.
     */
    public enum TutorialAction {
        TEST_ALERT(-1),
        SKIP(-1),
        SHOW_SCREEN(0);

        int screenNum;

        public int getScreenNum() {
            return screenNum;
        }

        public void setScreenNum(int screenNum){
            this.screenNum = screenNum;
        }

        TutorialAction(int screenNum) {
            this.screenNum = screenNum;
        }
    }
}
