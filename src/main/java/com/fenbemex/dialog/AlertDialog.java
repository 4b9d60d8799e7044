/*
 * Builds a titled message dialog from a fixed layout. The title gets an icon when iconRes is
 * positive. The message is aligned by theme and text direction, and is split at its first newline
 * into a main line and a smaller secondary part. The blocked-state methods read and write the
 * activity's showBlocked flag, so the dialogs of one activity share that flag.
 */
package com.fenbemex.dialog;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public final class AlertDialog extends FormDialog {
   public AlertDialog(Context context, String title, String message) {
      // Zero means no icon, so the title is set as plain text.
      this(context, title, message, 0);
   }

   public AlertDialog(Context context, String title, String message, int iconRes) {
      super(context, true);
      this.setContentView(R.layout.dialog_alert);
      // Only a positive id is taken as an icon; zero or a negative id falls through to
      // setTitleText.
      if(iconRes > 0) {
         this.setupLayout(title, iconRes);
      } else {
         this.setTitleText(title);
      }

      TextView messageView = (TextView) this.findViewById(R.id.message);
      if(!TextUtils.isEmpty(message)) {
         messageView.setTypeface(Theme.popupFont);
         int gravity;
         if(Theme.dialogCloseInHeader) {
            // Text starts on the reading side; it is centred when the close button is not in the
            // header.
            if(!ResourceHelper.isRtl) {
               gravity = Gravity.LEFT;
            } else {
               gravity = Gravity.RIGHT;
            }
         } else {
            gravity = Gravity.CENTER_HORIZONTAL;
         }

         messageView.setGravity(gravity);
         int secondaryColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
         // Only the first newline splits the text; any later newlines stay inside the secondary
         // part.
         int newlineIndex = message.indexOf("\n");
         if(newlineIndex >= 0) {
            // A leading newline is dropped, but newlineIndex stays 0, so the whole remaining text
            // gets the secondary styling; for "\nDetails" the spans cover all of "Details".
            if(newlineIndex == 0) {
               message = message.substring(1);
            }

            SpannableStringBuilder builder = new SpannableStringBuilder(message);
            // The three spans start at the newline itself. For "Saved\nTap to open", newlineIndex
            // is 5, so the secondary color, medium size and normal alignment cover "\nTap to open"
            // and "Saved" keeps the view's own style.
            builder.setSpan(new ForegroundColorSpan(secondaryColor), newlineIndex, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new AbsoluteSizeSpan(SizeUtils.mediumTextSize), newlineIndex, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), newlineIndex, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(builder);
         } else {
            messageView.setText(message);
         }
      } else {
         // An empty message takes no space.
         messageView.setVisibility(View.GONE);
      }

   }

   @Override
   public final boolean isShowBlocked() {
      return this.activity.showBlocked;
   }

   @Override
   public final void onVisibilityChanged(boolean blocked) {
      this.activity.showBlocked = blocked;
   }
}
