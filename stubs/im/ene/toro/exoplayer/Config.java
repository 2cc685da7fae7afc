// Stand-in for Toro's exoplayer Config (library not served by any registry): playback settings, here the MediaSourceBuilder to use.
package im.ene.toro.exoplayer;

public final class Config {

    final MediaSourceBuilder mediaSourceBuilder;

    Config(MediaSourceBuilder mediaSourceBuilder) {
        this.mediaSourceBuilder = mediaSourceBuilder;
    }

    public static final class Builder {
        private MediaSourceBuilder mediaSourceBuilder = MediaSourceBuilder.DEFAULT;

        public Builder setMediaSourceBuilder(MediaSourceBuilder mediaSourceBuilder) {
            this.mediaSourceBuilder = mediaSourceBuilder;
            return this;
        }

        public Config build() {
            return new Config(mediaSourceBuilder);
        }
    }
}
