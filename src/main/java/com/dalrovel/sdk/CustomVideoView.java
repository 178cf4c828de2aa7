/*
 * A VideoView that, when an integer resource sets aspect mode 1, sizes itself to the video's own
 * width-to-height ratio inside the space offered, and otherwise fills the offered size.
 * setVideoURI reads the pixel size from the media metadata into two fields that onMeasure then
 * uses, so the size only shapes the layout on a measure pass that comes after the URI is set. Only
 * the one-argument constructor reads the mode; the two XML constructors leave it at 0.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

class CustomVideoView extends VideoView
{
  static final String TAG = "CustomVideoView";
  /**
   * Set only by the one-argument constructor, which casts its context, so that constructor throws
   * ClassCastException for a context that is not an Activity.
   */
  Activity m_MainAC;
  /**
   * First holds the resource id found by name and is then replaced by the integer value. An id of
   * 0 is treated as absent, which leaves mode 0.
   */
  int m_nVideoAspect = 0;
  private int m_nVideoHeight = 0;
  private int m_nVideoWidth = 0;
  
  public CustomVideoView(Context context)
  {
    super(context);
    this.m_MainAC = (Activity) context;
    this.m_nVideoAspect = XlUtil.GetResourseIdByName(this.m_MainAC, "integer", "xlplayvideo_aspect");
    if (0 != this.m_nVideoAspect)
    {
      this.m_nVideoAspect = this.m_MainAC.getResources().getInteger(this.m_nVideoAspect);
      Log.i(TAG, "xlplayvideo_aspect mode " + this.m_nVideoAspect);
    }
  }

  public CustomVideoView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
  }

  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int nWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);//宽度
    int nHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);//高度
    if(this.m_nVideoAspect == 1)
    {
      // getDefaultSize supplies the fallback used below while no video size has been read yet.
      int nWidth = getDefaultSize(this.m_nVideoWidth, widthMeasureSpec);
      int nHeight = getDefaultSize(this.m_nVideoHeight, heightMeasureSpec);
      if ((this.m_nVideoWidth > 0) && (this.m_nVideoHeight > 0))
      {
        // keep the video aspect ratio inside the available area
        int nScaledWidth = nHeightSize * this.m_nVideoWidth / this.m_nVideoHeight;
        // Example: offered 1080x1920 for a 1920x1080 video gives a scaled width of 1920*1920/1080
        // = 3413, which is wider than 1080, so the height becomes 1080*1080/1920 = 607 and the
        // view measures 1080x607.
        if (nScaledWidth > nWidthSize)
        {
          nHeightSize = this.m_nVideoHeight * nWidthSize / this.m_nVideoWidth;
        } else {
          nWidthSize = nScaledWidth;
        }
      } else {
        nWidthSize = nWidth;
        nHeightSize = nHeight;
      }
      setMeasuredDimension(nWidthSize, nHeightSize);
    }
    else
    {
      // Any mode other than 1 takes the spec sizes as they are, whatever the spec mode.
      setMeasuredDimension(nWidthSize, nHeightSize);
    }
  }

  public void setVideoURI(Uri uri)
  {
    super.setVideoURI(uri);
    // A separate retriever reads only the size metadata; the playback source is already set by the
    // super call above.
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(getContext(), uri);
      // A missing value makes parseInt throw, which leaves the previous size in place (0 on first
      // use).
      this.m_nVideoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      this.m_nVideoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      Log.i(TAG, String.format("video W: %d H: %d", this.m_nVideoWidth, this.m_nVideoHeight));
    }
    catch (Exception e)
    {
      Log.i(TAG, e.getLocalizedMessage());
    }
    finally
    {
      try
      {
        // Release runs in finally so the retriever is freed whether or not the metadata read
        // failed.
        retriever.release();
      }
      catch (Exception e)
      {
        Log.i(TAG, e.getLocalizedMessage());
      }
    }
  }
}
