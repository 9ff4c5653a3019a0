/*
 * Shows a three-button rating prompt and records the answer through KinderApp's rating goals and
 * time values. "Like" and "not like" both store the lowest int as goals and the highest long as
 * time. "Like" then opens a second dialog that can send the user to the store listing. "Not like"
 * opens a mail view aimed at a configured address. Cancelling by button, back key or outside touch
 * resets goals to 0 and the time to the current clock.
 */
package de.drarilia.kinder.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.elvivio.app.FontManager;
import de.drarilia.kinder.R;

public class AppRating {

    /**
     * A null context shows nothing and leaves the stored rating values as they were.
     */
    public static void showRateAppDialog(final Context context) {
        if (context == null) {
            return;
        }

        final KinderApp app = KinderApp.getInstance();
        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rate_app, null, false);
        TextView buttonLike = view.findViewById(R.id.button_like);
        TextView buttonNotLike = view.findViewById(R.id.button_notlike);
        TextView buttonCancel = view.findViewById(R.id.button_cancel);
        FontManager.getInstance().overrideFonts(context, view);
        dialog = builder.setView(view).create();
        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values are stored before the confirm dialog opens, so closing that dialog
                // either way leaves them set.
                app.setAppRatingGoals(Integer.MIN_VALUE);
                app.setAppRatingTime(Long.MAX_VALUE);
                // The confirm dialog is built on the same context and shown before this dialog is
                // dismissed.
                showConfirmRateDialog(context);
                dialog.dismiss();
            }
        });
        buttonNotLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.setAppRatingGoals(Integer.MIN_VALUE);
                app.setAppRatingTime(Long.MAX_VALUE);
                // The subject and address come from string resources and are joined into a mailto
                // URI with the subject as a query parameter.
                String subject = context.getString(R.string.apprating_email_subject);
                String address = context.getString(R.string.apprating_email_address);
                Intent mailto = new Intent(Intent.ACTION_VIEW);
                mailto.setData(Uri.parse("mailto:" + address + "?subject=" + subject));
                context.startActivity(mailto);
                dialog.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling cancel rather than dismiss runs the OnCancelListener, so this button
                // acts like the back key or an outside touch.
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Goals go back to 0 and the time to now in milliseconds, unlike the extreme
                // values the other two buttons store.
                app.setAppRatingGoals(0);
                app.setAppRatingTime(System.currentTimeMillis());
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The store button views the listing URL through ACTION_VIEW; the cancel button only
     * dismisses, and neither touches the stored rating values.
     */
    private static void showConfirmRateDialog(final Context context) {
        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_rate_confirm, null, false);
        TextView buttonStore = view.findViewById(R.id.button_store);
        TextView buttonCancel = view.findViewById(R.id.button_cancel);
        FontManager.getInstance().overrideFonts(context, view);
        dialog = builder.setView(view).create();
        buttonStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appStoreIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=de.drarilia.kinder"));
                context.startActivity(appStoreIntent);
                dialog.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

}
