package com.Velmevo.djhowyoulikethat;

final class AudioplayerActivity$18 implements Runnable {
   final AudioItem val$item;
   final AudioplayerActivity this$0;

   AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // Same ending as the track-info callback with no info: only title and path are known, every
      // other field is empty.
      this.this$0.removeDialog(3);
      AudioplayerActivity.access$5300(this.this$0);
      AudioplayerActivity.access$5500(this.this$0);
      AudioplayerActivity activity = this.this$0;
      String value = this.val$item.title;
      activity.infoTitle = value;
      activity = this.this$0;
      String empty = "";
      activity.infoAlbum = empty;
      activity = this.this$0;
      activity.infoArtist = empty;
      activity = this.this$0;
      activity.infoGenre = empty;
      activity = this.this$0;
      activity.infoComment = empty;
      activity = this.this$0;
      value = this.val$item.path;
      activity.infoPath = value;
      AudioplayerActivity.access$5100(this.this$0);
      // Set before the dialog is shown so it uses the fields just assigned.
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
