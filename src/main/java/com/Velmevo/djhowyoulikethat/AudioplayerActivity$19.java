package com.Velmevo.djhowyoulikethat;

import android.content.Context;
import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
   final AudioplayerActivity this$0;

   AudioplayerActivity$19(AudioplayerActivity activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and shows a long toast; no info dialog is opened.
      this.this$0.removeDialog(3);
      Context context = this.this$0;
      int duration = 1;
      Toast.makeText(context, R.string.unable_to_get_track_info, duration).show();
   }
}
