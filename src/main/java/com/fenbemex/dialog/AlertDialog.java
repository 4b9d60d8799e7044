package com.fenbemex.dialog;

import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public final class AlertDialog extends FormDialog {
   public AlertDialog(Context context, String title, String message) {
      this(context, title, message, 0);
   }

   public AlertDialog(Context context, String title, String message, int iconRes) {
      // setContentView must run before findViewById, or the message view lookup fails.
      super(context, true);
      this.setContentView(R.layout.dialog_alert);
      // An icon id of 0 or below means no icon, so only the plain title is set.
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
            // 3 and 5 are Gravity.LEFT and Gravity.RIGHT, so text starts on the reading side. 1 is
            // Gravity.CENTER_HORIZONTAL, used when the close button is not in the header.
            if(!ResourceHelper.isRtl) {
               gravity = 3;
            } else {
               gravity = 5;
            }
         } else {
            gravity = 1;
         }

         messageView.setGravity(gravity);
         int secondaryColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");
         // Text from the first newline on is shown as a smaller, secondary-coloured, start-aligned
         // part. For "Title\nDetail" the spans cover "\nDetail".
         int newlineIndex = message.indexOf("\n");
         if(newlineIndex >= 0) {
            // A leading newline is dropped, so the whole message is styled. The index stays 0,
            // still in range for the shorter string.
            if(newlineIndex == 0) {
               message = message.substring(1);
            }

            SpannableStringBuilder builder = new SpannableStringBuilder(message);
            // 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
            builder.setSpan(new ForegroundColorSpan(secondaryColor), newlineIndex, message.length(), 33);
            builder.setSpan(new AbsoluteSizeSpan(SizeUtils.mediumTextSize), newlineIndex, message.length(), 33);
            builder.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), newlineIndex, message.length(), 33);
            messageView.setText(builder);
         } else {
            messageView.setText(message);
         }
      } else {
         // 8 is View.GONE, so an empty message takes no space.
         messageView.setVisibility(8);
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
