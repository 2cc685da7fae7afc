/*
 * Builds Toro ExoPlayer view helpers that loop playback. The URI constructors pass one static
 * config whose media source builder is LOOPING, shared by all instances, while the playable
 * constructor hands over a ready ExoPlayable and no config.
 */
package org.calladex.messenger2.helpers;

import android.net.Uri;

import im.ene.toro.ToroPlayer;
import im.ene.toro.exoplayer.Config;
import im.ene.toro.exoplayer.ExoPlayable;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.exoplayer.MediaSourceBuilder;

public class LoopingPlayerHelper extends ExoPlayerViewHelper {

  private static Config loopingConfig =
          new Config.Builder().setMediaSourceBuilder(MediaSourceBuilder.LOOPING).build();

  public LoopingPlayerHelper(ToroPlayer player, Uri mediaUri) {
    this(player, mediaUri, null);
  }

  LoopingPlayerHelper(ToroPlayer player, Uri mediaUri, String mediaExt) {
    super(player, mediaUri, mediaExt, loopingConfig);
  }

  LoopingPlayerHelper(ToroPlayer player, ExoPlayable playable) {
    super(player, playable);
  }
}
