package com.Velmevo.djhowyoulikethat;

final class AudioplayerActivity$17 implements TrackInfoListener {
   final AudioItem val$item;
   final AudioplayerActivity this$0;

   AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
      this.this$0.removeDialog(3);
      AudioplayerActivity.access$5300(this.this$0);
      AudioplayerActivity activity = this.this$0;
      String value = this.val$item.title;
      activity.infoTitle = value;
      // With no track info the album, artist and genre become empty strings rather than null.
      if(info != null) {
         value = info.album;
         this.this$0.infoAlbum = value;
         value = info.artist;
         this.this$0.infoArtist = value;
         value = info.genre;
         this.this$0.infoGenre = value;
      } else {
         AudioplayerActivity target = this.this$0;
         target.infoAlbum = "";
         target = this.this$0;
         target.infoArtist = "";
         target = this.this$0;
         target.infoGenre = "";
      }

      AudioplayerActivity owner = this.this$0;
      String empty = "";
      owner.infoComment = empty;
      owner = this.this$0;
      AudioItem item = this.val$item;
      String path = item.path;
      owner.infoPath = path;
      AudioplayerActivity.access$5100(this.this$0);
      // Set before showDialog(2), so the dialog is built from the info fields filled in above.
      this.this$0.trackInfoReady = true;
      AudioplayerActivity.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
