/*
 * Describes one frame the sticker image loader should load: the owning sticker id, the full path
 * list with an index into it, the target size, and an enabled flag.
 */
package com.prilaren.indie.media.fxsticker;

import java.util.List;

public class LoadRequest {

  public boolean enabled = true;
  public int stickerId;
  public List<String> paths;
  public int index;
  public int width;
  public int height;

  public LoadRequest() {
  }

  public LoadRequest(int stickerId, List<String> paths, int index) {
    this.stickerId = stickerId;
    this.paths = paths;
    this.index = index;
  }

  /**
   * Copies id, paths, index and enabled; width and height keep their own values.
   */
  public void copyFrom(LoadRequest other) {
    this.stickerId = other.stickerId;
    this.paths = other.paths;
    this.index = other.index;
    this.enabled = other.enabled;
  }
}
