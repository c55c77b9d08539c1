/*
 * Stands in for the natives of pl.droidsonroids.gif.GifInfoHandle (the served android-gif-drawable library, whose
 * native decoder has no build for this host): its static initializer, which only loads that native library, and the
 * natives a GifDrawable made from a stream uses: opening the GIF, its size and opacity, rendering the next frame into
 * the drawable's bitmap (answering the time until the following one, or -1 once the animation has ended) and freeing
 * it. The frames, their places, disposal and delays, the background and the loop count are read from the file with
 * the JDK's GIF reader; the frames are composed and timed as the library does.
 */
package standin.gif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Node;

import pl.droidsonroids.gif.GifError;
import pl.droidsonroids.gif.GifIOException;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
  /** The library's duration of a frame whose delay is not given or below 2/100 s. */
  private static final int DEFAULT_FRAME_DURATION_MS = 100;

  private static final AtomicLong LAST_HANDLE = new AtomicLong();
  private static final Map<Long, Gif> GIFS = new ConcurrentHashMap<>();

  @Implementation
  protected static void __staticInitializer__() {
  }

  @Implementation
  protected static long openStream(InputStream stream) throws GifIOException {
    byte[] data;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      data = out.toByteArray();
    } catch (IOException e) {
      throw error(GifError.READ_FAILED);
    }
    long handle = LAST_HANDLE.incrementAndGet();
    GIFS.put(handle, Gif.decode(data));
    return handle;
  }

  @Implementation
  protected static int getWidth(long handle) {
    Gif gif = GIFS.get(handle);
    return gif == null ? 0 : gif.width;
  }

  @Implementation
  protected static int getHeight(long handle) {
    Gif gif = GIFS.get(handle);
    return gif == null ? 0 : gif.height;
  }

  /** The library counts a GIF opaque only when the options it was opened with say so; a stream opens without. */
  @Implementation
  protected static boolean isOpaque(long handle) {
    return false;
  }

  @Implementation
  protected static long renderFrame(long handle, Bitmap bitmap) {
    Gif gif = GIFS.get(handle);
    return gif == null ? -1 : gif.renderNext(bitmap);
  }

  @Implementation
  protected static void free(long handle) {
    GIFS.remove(handle);
  }

  private static GifIOException error(GifError reason) {
    return ReflectionHelpers.callStaticMethod(GifIOException.class, "fromCode",
        ClassParameter.from(int.class, reason.getErrorCode()));
  }

  /** One frame: its pixels (ARGB, transparent where the GIF is), place, disposal and duration. */
  private static final class Frame {
    int left;
    int top;
    int width;
    int height;
    int[] pixels;
    String disposal;
    boolean transparent;
    int durationMs;
  }

  /** A decoded GIF and its animation state. */
  private static final class Gif {
    final List<Frame> frames = new ArrayList<>();
    int width;
    int height;
    /** Opaque background of the first frame, or 0 (transparent). */
    int background;
    /** Loops to play; 0 plays for ever. Without a NETSCAPE2.0 extension a GIF plays once. */
    int loopCount = 1;
    int currentLoop;
    /** The frame the next render draws. */
    int currentIndex;
    int[] canvas;
    /** The canvas before the last drawn frame, kept when that frame restores to previous. */
    int[] beforeLast;

    static Gif decode(byte[] data) throws GifIOException {
      if (data.length < 6 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
        throw error(GifError.NOT_GIF_FILE);
      }
      ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
      try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
        reader.setInput(in, false, false);
        Gif gif = new Gif();
        IIOMetadataNode stream = tree(reader.getStreamMetadata());
        IIOMetadataNode screen = child(stream, "LogicalScreenDescriptor");
        gif.width = intAttribute(screen, "logicalScreenWidth", 0);
        gif.height = intAttribute(screen, "logicalScreenHeight", 0);
        int count = reader.getNumImages(true);
        if (count == 0) {
          throw error(GifError.NO_FRAMES);
        }
        for (int i = 0; i < count; i++) {
          BufferedImage image = reader.read(i);
          IIOMetadataNode metadata = tree(reader.getImageMetadata(i));
          Frame frame = new Frame();
          IIOMetadataNode descriptor = child(metadata, "ImageDescriptor");
          frame.left = intAttribute(descriptor, "imageLeftPosition", 0);
          frame.top = intAttribute(descriptor, "imageTopPosition", 0);
          frame.width = image.getWidth();
          frame.height = image.getHeight();
          frame.pixels = image.getRGB(0, 0, frame.width, frame.height, null, 0, frame.width);
          IIOMetadataNode control = child(metadata, "GraphicControlExtension");
          frame.disposal = control == null ? "none" : control.getAttribute("disposalMethod");
          frame.transparent = control != null && "TRUE".equalsIgnoreCase(control.getAttribute("transparentColorFlag"));
          int delay = intAttribute(control, "delayTime", 0);
          frame.durationMs = delay > 1 ? delay * 10 : DEFAULT_FRAME_DURATION_MS;
          readLoopCount(gif, child(metadata, "ApplicationExtensions"));
          gif.width = Math.max(gif.width, frame.width);
          gif.height = Math.max(gif.height, frame.height);
          gif.frames.add(frame);
        }
        if (gif.width < 1 || gif.height < 1) {
          throw error(GifError.INVALID_SCR_DIMS);
        }
        for (Frame frame : gif.frames) {
          frame.left = Math.min(frame.left, gif.width - frame.width);
          frame.top = Math.min(frame.top, gif.height - frame.height);
        }
        IIOMetadataNode globalColors = child(stream, "GlobalColorTable");
        if (globalColors != null && !gif.frames.get(0).transparent) {
          gif.background = color(globalColors, intAttribute(globalColors, "backgroundColorIndex", 0));
        }
        gif.canvas = new int[gif.width * gif.height];
        return gif;
      } catch (GifIOException e) {
        throw e;
      } catch (IOException | RuntimeException e) {
        throw error(GifError.IMAGE_DEFECT);
      } finally {
        reader.dispose();
      }
    }

    /** Draws the current frame over what the previous one left, as its disposal says, and moves on. */
    synchronized long renderNext(Bitmap bitmap) {
      long start = System.nanoTime();
      Frame frame = frames.get(currentIndex);
      if (currentIndex == 0) {
        Arrays.fill(canvas, background);
      } else {
        Frame previous = frames.get(currentIndex - 1);
        if ("restoreToBackgroundColor".equals(previous.disposal)) {
          for (int y = previous.top; y < previous.top + previous.height; y++) {
            Arrays.fill(canvas, y * width + previous.left, y * width + previous.left + previous.width, 0);
          }
        } else if ("restoreToPrevious".equals(previous.disposal) && beforeLast != null) {
          System.arraycopy(beforeLast, 0, canvas, 0, canvas.length);
        }
      }
      beforeLast = "restoreToPrevious".equals(frame.disposal) ? canvas.clone() : null;
      for (int y = 0; y < frame.height; y++) {
        for (int x = 0; x < frame.width; x++) {
          int argb = frame.pixels[y * frame.width + x];
          if ((argb >>> 24) != 0) {
            canvas[(frame.top + y) * width + frame.left + x] = argb | 0xff000000;
          }
        }
      }
      bitmap.setPixels(canvas, 0, width, 0, 0, width, height);

      long durationMs = frame.durationMs;
      if (++currentIndex >= frames.size()) {
        if (loopCount == 0 || currentLoop + 1 < loopCount) {
          if (loopCount > 0) {
            currentLoop++;
          }
          currentIndex = 0;
        } else {
          currentLoop++;
          currentIndex--;
          durationMs = 0;
        }
      }
      if (durationMs == 0) {
        return -1;
      }
      return Math.max(0, durationMs - (System.nanoTime() - start) / 1000000);
    }

    private static void readLoopCount(Gif gif, IIOMetadataNode extensions) {
      if (extensions == null) {
        return;
      }
      for (Node node = extensions.getFirstChild(); node != null; node = node.getNextSibling()) {
        IIOMetadataNode extension = (IIOMetadataNode) node;
        String id = extension.getAttribute("applicationID") + extension.getAttribute("authenticationCode");
        Object user = extension.getUserObject();
        if (("NETSCAPE2.0".equals(id) || "ANIMEXTS1.0".equals(id)) && user instanceof byte[]
            && ((byte[]) user).length >= 3 && ((byte[]) user)[0] == 1) {
          byte[] bytes = (byte[]) user;
          gif.loopCount = (bytes[1] & 0xff) | (bytes[2] & 0xff) << 8;
        }
      }
    }

    private static int color(IIOMetadataNode table, int index) {
      for (Node node = table.getFirstChild(); node != null; node = node.getNextSibling()) {
        IIOMetadataNode entry = (IIOMetadataNode) node;
        if (intAttribute(entry, "index", -1) == index) {
          return 0xff000000 | intAttribute(entry, "red", 0) << 16 | intAttribute(entry, "green", 0) << 8
              | intAttribute(entry, "blue", 0);
        }
      }
      return 0;
    }

    private static IIOMetadataNode tree(IIOMetadata metadata) {
      return (IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName());
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
        if (name.equals(node.getNodeName())) {
          return (IIOMetadataNode) node;
        }
      }
      return null;
    }

    private static int intAttribute(IIOMetadataNode node, String name, int missing) {
      if (node == null || node.getAttribute(name).isEmpty()) {
        return missing;
      }
      return Integer.parseInt(node.getAttribute(name));
    }
  }
}
