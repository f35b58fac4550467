package com.torneTo.myapp;

    /**
     * Receives metadata results for one audio item on behalf of the outer screen.
     */
    final class Audio596909$16 implements MetadataTask.LoadListener {
        final AudioItem val$item; final Audio596909 this$0;
        @Override
        public final void onLoaded(StreamInfo streamInfo) {
            this$0.prepareTrackInfo(val$item, streamInfo);
        }

        @Override
        public final void onResponse(String html, int error) {
            // Only error codes -3 and -1 keep the returned HTML. Other errors are ignored.
            if (error == -3 || error == -1) {
                this$0.lastBadHtml = html;
            }

        }

        Audio596909$16(Audio596909 audio596909, AudioItem item) {
            this.this$0 = audio596909;
            this.val$item = item;
        }
    }
