package com.Velmevo.djhowyoulikethat;

final class AudioplayerActivity$16 implements DataSource.Callback {
   final AudioItem val$item;
   final AudioplayerActivity this$0;

   AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onDataReady(DataResult result) {
      // Hands the result to the activity together with the item this request was made for.
      AudioplayerActivity.access$3300(this.this$0, this.val$item, result);
   }

   @Override
   public final void onWarning(String message, int code) {
      // Only codes -3 and -1 are kept as the activity's error message; other warnings are ignored.
      if(code == -3 || code == -1) {
         this.this$0.errorMessage = message;
      }

   }
}
