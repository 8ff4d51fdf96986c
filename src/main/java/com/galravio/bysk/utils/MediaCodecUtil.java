/*
 * Feeds encoded video frames, one call at a time, into one of two hardware decoders that render
 * straight to a Surface. startCodec creates both decoders. onFrame2 picks one by frame type,
 * configures it on first use and then hands later frames to onFrame4G or onFrameH265. Those
 * methods queue the frame, drain any ready output to the surface and then sleep to pace playback
 * according to the backlog. Both paths share the queue mVideoList, the timestamp counter mCount
 * and the configured flags, and an IllegalStateException during a frame tears both decoders down
 * and recreates them unconfigured.
 */
package com.galravio.bysk.utils;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Decodes H.264 or H.265 frames onto a Surface. Both decoders are created up front, but only one
 * is configured at a time, and switching resets the other so it can be configured again.
 */
public class MediaCodecUtil {

    private final static String TAG="MediaCodecUtil";

    private Surface surface;
    private SurfaceHolder holder;
    private int width;
    private int height;

    private static final String MIME_TYPE_H264="video/avc";
    private static final String MIME_TYPE_H265="video/hevc";

    private MediaCodec mH264Codec;
    private MediaCodec mH265Codec;

    private boolean mInitH264=false;
    private boolean mInitH265=false;

    /**
     * Frame counter used to build presentation timestamps; both decode paths increment it, and
     * switching decoders resets it to zero.
     */
    int mCount=0;

    private static final int VIDEO_WIDTH = 704;
    private static final int VIDEO_HEIGHT = 576;

    /**
     * Step between consecutive presentation timestamps in microseconds, the unit MediaCodec uses:
     * frame n gets n * 5, so frame 4 is stamped 20.
     */
    private static final int TIME_INTERNAL = 5;
    private int frameRate = 20;
    private long sleepTime=0;
    /**
     * Base pause per frame in milliseconds, 1000 / 20 = 50.
     */
    private long intervalTime=1000/frameRate;


    private MediaFormat h264MediaFormat;
    private MediaFormat h265MediaFormat;

    public LinkedList<byte[]> mVideoList=new LinkedList<byte[]>();

    private AudioTrack audioTrack;


    /**
     * Keeps stopCodec from being entered again while it runs; onFrame2 also checks it before
     * rebuilding.
     */
    boolean isStopingCodec = false;
    /**
     * Set while onFrame2 rebuilds the decoders after an error; while it is set, onFrame2 drops
     * incoming frames.
     */
    boolean isResetCodec = false;


    public MediaCodecUtil(Surface surface, int width, int height) {
        this.surface=surface;
        this.width = width;
        this.height = height;
    }

    public MediaCodecUtil(SurfaceHolder holder, int width, int height) {
        this.holder = holder;
        this.surface = holder.getSurface();
        this.width = width;
        this.height = height;
    }

    /**
     * Wraps the view's SurfaceTexture in a new Surface and reads the view's size at this moment,
     * which is 0 if the view has not been laid out yet.
     */
    public MediaCodecUtil(TextureView textureView) {
        surface = new Surface(textureView.getSurfaceTexture());
        width = textureView.getWidth();
        height = textureView.getHeight();
    }

    public MediaCodecUtil(SurfaceHolder holder) {
        this(holder, holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
    }

    /**
     * Width and height are 0 here; they are only logged, since the decoder formats use the fixed
     * 704x576 size.
     */
    public MediaCodecUtil(Surface surface) {
        this(surface, 0, 0);
    }

    /**
     * Tears down any existing decoders before creating fresh ones, and returns true only if both
     * could be created; neither is configured until the first frame of its type reaches onFrame2.
     */
    public boolean startCodec() {
        stopCodec();
        return initDecoder();
    }


    /**
     * Switches to H.264. The H.265 decoder is reset, and the queue and timestamp counter are
     * reset so the new stream starts at zero. The mInitH264 flag keeps configure() from running
     * twice on a started codec.
     */
    private void initH264Decoder()
    {
        if(mH265Codec!=null)
        {
            mH265Codec.stop();
            mH265Codec.reset();
            mInitH265=false;
            mVideoList.clear();
            mCount=0;

        }

        if(!mInitH264)
        {
            mH264Codec.configure(h264MediaFormat,surface,null,0);
            mH264Codec.start();
            mInitH264=true;
        }
    }

    /**
     * Mirror of initH264Decoder for H.265: resets the H.264 decoder, clears the queue and
     * restarts the timestamps.
     */
    private void initH265Decoder()
    {
        if(mH264Codec!=null)
        {
            mH264Codec.stop();
            mH264Codec.reset();
            mInitH264=false;
            mVideoList.clear();
            mCount=0;
        }

        if(!mInitH265)
        {
            mH265Codec.configure(h265MediaFormat,surface,null,0);
            mH265Codec.start();
            mInitH265=true;
        }
    }

    /**
     * Creates both decoders; if either creation fails, stopCodec releases whichever exists and
     * false is returned. The formats use the fixed 704x576 size, not the width and height fields.
     */
    private boolean initDecoder(){

        boolean isAVC = false;
        boolean isHEVC = false;
        try {
            mH264Codec = MediaCodec.createDecoderByType(MIME_TYPE_H264);
            mH265Codec = MediaCodec.createDecoderByType(MIME_TYPE_H265);
        } catch (IOException e) {
            LogUtil.d(TAG," codec start e=" + e.getMessage());
            e.printStackTrace();
        } finally {
            if (mH264Codec != null) {
                isAVC = true;
            }
            if(mH265Codec!=null)
            {
                isHEVC=true;
            }
        }
        if (!(isAVC && isHEVC)){
            stopCodec();
            return false;
        }else {
            h264MediaFormat=MediaFormat.createVideoFormat(MIME_TYPE_H264,VIDEO_WIDTH,VIDEO_HEIGHT);
            h265MediaFormat=MediaFormat.createVideoFormat(MIME_TYPE_H265,VIDEO_WIDTH,VIDEO_HEIGHT);
            LogUtil.d(TAG," codec start width=" + width + " height=" + height);
            return true;
        }
    }

    /**
     * Decodes one H.264 frame and then blocks to pace playback. The new buffer is appended to
     * mVideoList, but the queue head is what gets fed, using this call's offset and length; the
     * head is removed after a successful feed, so such a call leaves the queue length unchanged.
     */
    public boolean onFrame4G(byte[] buf, int offset, int length) {
        if (mH264Codec == null) {
            return false;
        }

        mVideoList.add(buf);

        byte[] data=mVideoList.get(0);

        // The pause depends on the backlog: fewer than 20 queued frames waits 100 ms, more than 50
        // waits 20 ms, and anything in between waits 50 ms.
        long currentInterval=intervalTime;
        Log.d(TAG,"onFrame4Gsize: "+mVideoList.size());
        if(mVideoList.size()<frameRate)
        {
            currentInterval=100;
        }
        else if(mVideoList.size()>50)
        {
            currentInterval=20;
        }

        long startTime=System.currentTimeMillis();
        sleepTime=0;
        ByteBuffer[] inputBuffers = mH264Codec.getInputBuffers();
        // A timeout of -1 waits until an input buffer is free, so this call can block
        // indefinitely.
        int inputBufferIndex = mH264Codec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            //填数据
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, offset, length);
            mH264Codec.queueInputBuffer(inputBufferIndex,0,length,mCount * TIME_INTERNAL,0);
            mCount++;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Waits up to 100 microseconds for the first output, then drains the rest without
            // waiting; passing true renders each output buffer to the surface.
            int outputBufferIndex = mH264Codec.dequeueOutputBuffer(info, 100);
            while (outputBufferIndex >= 0) {
                mH264Codec.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mH264Codec.dequeueOutputBuffer(info, 0);
                // sleepTime stays 0 when no output was ready, so the full interval is slept.
                sleepTime=System.currentTimeMillis()-startTime;
            }
            mVideoList.remove(0);
            try {
                // Subtracts the time spent draining: with a 50 ms interval and 12 ms spent, it
                // sleeps 38 ms. A negative value makes Thread.sleep throw, the empty catch
                // swallows that, and no pause happens.
                Thread.sleep(currentInterval-sleepTime);
            }catch (Exception e)
            {

            }
        } else {
            LogUtil.e(TAG,"onFrame inputBufferIndex < 0");
            return false;
        }
        return true;
    }

    /**
     * Releases both decoders, empties the queue and clears the configured flags; the finally
     * blocks set each field to null even when stop throws.
     */
    public void stopCodec()
    {
        LogUtil.d(TAG, "stopCodec() mCodec=" + mH264Codec + " isStopingCodec=" + isStopingCodec);
        if(isStopingCodec == true)
        {
            return;
        }
        isStopingCodec = true;
        if(mH264Codec != null)
        {
            try
            {
                mH264Codec.stop();
                mH264Codec.release();
                mH264Codec = null;
            }
            catch(Exception e)
            {
                LogUtil.d(TAG, "stopCodec() Exception=" + e.getMessage());
                e.printStackTrace();
            }finally
            {
                try
                {
                    mH264Codec.release();
                }
                catch (Exception e)
                {

                }
                mH264Codec = null;
            }
        }
        if(mH265Codec != null)
        {
            try
            {
                mH265Codec.stop();
                mH265Codec.release();
                mH265Codec = null;
            }
            catch(Exception e)
            {
                LogUtil.d(TAG, "stopCodec() Exception=" + e.getMessage());
                e.printStackTrace();
            }finally
            {
                try
                {
                    mH265Codec.release();
                }
                catch (Exception e)
                {

                }
                mH265Codec = null;
            }
        }
        mVideoList.clear();
        mInitH264 = false;
        mInitH265 = false;
        isStopingCodec = false;

        LogUtil.d(TAG, "stopCodec() end");
    }

    /**
     * Same flow as onFrame4G for H.265, except that a backlog above 50 frames gets no shorter
     * pause.
     */
    public boolean onFrameH265(byte[] buf, int offset, int length)
    {
        if(mH265Codec == null)
        {
            return false;
        }

        mVideoList.add(buf);

        byte[] data=mVideoList.get(0);

        long currentInterval=intervalTime;
        if(mVideoList.size()<frameRate)
        {
            currentInterval=100;
        }

        long startTime=System.currentTimeMillis();
        sleepTime=0;

        ByteBuffer[] inputBuffers = mH265Codec.getInputBuffers();
        int inputBufferIndex = mH265Codec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {

            //填数据
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(data, offset, length);
            mH265Codec.queueInputBuffer(inputBufferIndex, 0, length, mCount * (long) TIME_INTERNAL, 0);
            mCount++;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outputBufferIndex = mH265Codec.dequeueOutputBuffer(info, 100);
            while (outputBufferIndex >= 0) {
                mH265Codec.releaseOutputBuffer(outputBufferIndex, true);
                outputBufferIndex = mH265Codec.dequeueOutputBuffer(info, 0);
                sleepTime=System.currentTimeMillis()-startTime;
            }
            mVideoList.remove(0);
            try {
                Thread.sleep(currentInterval-sleepTime);
            }catch (Exception e)
            {

            }
        } else {
            LogUtil.e(TAG,"onFrame inputBufferIndex < 0");
            return false;
        }
        return true;
    }


    /**
     * Entry point for each frame: type 3 selects H.265, and any other value selects H.264. A frame
     * that arrives while its decoder is unconfigured only configures it and is not itself queued,
     * so decoding starts with the next frame of that type.
     */
    public void onFrame2(
            byte[] buf,
            int offset,
            int length,
            int type) {
        // Frames that arrive while a rebuild is under way are dropped.
        if( isResetCodec == true )
        {
            return ;
        }
        try
        {
            if(type== 3)
            {
                if(mH265Codec==null)
                {
                    return;
                }

                if(mInitH265)
                {
                    onFrameH265(buf, offset, length);
                }else
                {
                    initH265Decoder();
                }
            }
            else
            {
                if(mH264Codec==null)
                {
                    return;
                }

                if(mInitH264)
                {
                    onFrame4G(buf, offset, length);
                }else
                {
                    initH264Decoder();
                }
            }
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException from the codec leads to a full rebuild: both decoders are
            // released and recreated unconfigured, so the next frame configures one afresh.
            LogUtil.d(TAG, "onFrame IllegalStateException=" + e.getMessage());
            if( isResetCodec == false )
            {
                isResetCodec = true;
                if((isStopingCodec == false))
                {
                    stopCodec();
                    initDecoder();
                }
                isResetCodec = false;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isResetCodec()
    {
        return isResetCodec;
    }
}
