package com.mm.neopanicguard.neopg.fragment.dialogs;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.neopanicguard.neopg.R;
import com.mm.neopanicguard.neopg.objects.TutorialEntity;
import com.mm.neopanicguard.neopg.view.FocusView;

public class TutorialScreenDialog extends DialogFragment {

    private View viewToFocus;
    private FocusView focusView;
    private View.OnClickListener onPrimaryClickListener;
    private View.OnClickListener onSecondaryClickListener;

    private TutorialEntity tutorialEntity;

    public static TutorialScreenDialog newInstance(TutorialEntity e){
        TutorialScreenDialog frag = new TutorialScreenDialog();
        Bundle b = new Bundle();
        b.putParcelable("tutorial_entity",e);
        frag.setArguments(b);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme);

        tutorialEntity = getArguments().getParcelable("tutorial_entity");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial,container,false);

        focusView = (FocusView) v.findViewById(R.id.focus_view);
        Button btnPrimary  = (Button) v.findViewById(R.id.tutorial_btn_primary);
        Button btnSecondary  = (Button) v.findViewById(R.id.tutorial_btn_secondary);

        ((TextView)v.findViewById(R.id.tutorial_title)).setText(getString(tutorialEntity.title));
        ((TextView)v.findViewById(R.id.tutorial_description)).setText(getString(tutorialEntity.description));
        btnPrimary.setText(getString(tutorialEntity.primaryButtonTitle));
        btnSecondary.setText(getString(tutorialEntity.secondaryButtonTitle));

        btnPrimary.setOnClickListener(onPrimaryClickListener);
        btnSecondary.setOnClickListener(onSecondaryClickListener);

        fillDots((LinearLayout) v.findViewById(R.id.tutorial_dots_container), inflater, tutorialEntity.numDots, tutorialEntity.currentDot);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if (viewToFocus != null) {
            focusView.setFocusView(viewToFocus);
        }
    }

    public void setFocusView(View v) {
        viewToFocus = v;
    }

    private void fillDots(LinearLayout container, LayoutInflater inflater, int count, int focus){

        for(int i = 0; i < count; i++){

            Button dot = (Button) inflater.inflate(R.layout.tutorial_highlight_dot, container, false);

            dot.setEnabled(i == focus);

            container.addView(dot);
        }
    }

    public void setOnPrimaryClickListener(View.OnClickListener onPrimaryClickListener) {
        this.onPrimaryClickListener = onPrimaryClickListener;
    }

    public void setOnSecondaryClickListener(View.OnClickListener onSecondaryClickListener) {
        this.onSecondaryClickListener = onSecondaryClickListener;
    }


    private String getString(String id){

        Resources r = getActivity().getResources();
        String s;
        if(r.getIdentifier(id, "string", getActivity().getPackageName()) == 0){
            s = "";
        }else{
            s = r.getString(r.getIdentifier(id, "string", getActivity().getPackageName()));

            if(s.contains("{brand}")) s = s.replace("{brand}", getString(R.string.app_name));
        }

        return s;
    }
}
