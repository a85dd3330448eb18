/*
 * Shows a title-less dialog whose text comes from an asset file. The caller sets
 * AppHelper.itemForHelpAsset before calling show. onCreateView builds the path "help/" + item +
 * "_" + AppHelper.langForHelp and reads that asset as UTF-8 into the text view.
 */
package com.dravolio.dbs3;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShowHelp extends DialogFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.help, container);
        TextView txtHelp = (TextView)view.findViewById(R.id.txtHelp);
        String nameFile;
        // With an empty item nothing is read, and the text view keeps its layout text.
        if (!AppHelper.itemForHelpAsset.isEmpty()) {
            nameFile = "help/" + AppHelper.itemForHelpAsset + "_" + AppHelper.langForHelp;
            AssetManager assetManager = getActivity().getAssets();

            BufferedReader sr = null;
            try {
                sr = new BufferedReader(new InputStreamReader(
                                assetManager.open(nameFile), "UTF-8"));
                String line;
                StringBuilder sb=new StringBuilder();

                // readLine drops line endings, so each line gets "\n" back; the text therefore
                // ends with a newline.
                while((line=sr.readLine())!=null){
                    sb.append(line).append("\n");
                }
                txtHelp.setText(sb.toString());
            }
            catch (IOException e) {
                // A missing or unreadable asset shows its message, and the dialog still opens
                // without the help text.
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            } finally {
                if(sr != null)
                    try {
                        sr.close();
                    } catch (IOException e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
            }
        }

        // Removes the dialog's title bar.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

}
