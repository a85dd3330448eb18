package com.dravolio.dbs3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks a yes/no question titled by setDialogTitle. The answer goes to the host activity, which
 * must implement YesNoDialogListener; what the answer is for is kept by the caller in AppHelper.
 */
public class YesNoDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";

    public interface YesNoDialogListener {
        void onFinishYesNoDialog(boolean state);
    }

    public YesNoDialogFragment() {
    }

    // Kept in the arguments, so the title survives recreation of the dialog.
    public void setDialogTitle(String title) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((YesNoDialogListener) getActivity()).onFinishYesNoDialog(true);
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((YesNoDialogListener) getActivity()).onFinishYesNoDialog(false);
                        dismiss();
                    }
                })
                .create();
    }
}
