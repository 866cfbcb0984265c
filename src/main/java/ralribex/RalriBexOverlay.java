/*
 * Draws a translucent overlay on its own surface that dims the whole view except a clear circle at
 * the centre, and adds a status banner, rotating arcs and an upload progress ring. surfaceCreated
 * paints one first frame, then starts a thread that calls draw() over and over until
 * surfaceDestroyed sets isStop and joins it. Callers steer what is shown through setStatus,
 * setUploadProgress and the public pass flags. draw() reads these fields on the render thread and
 * moves the animation state forward by one step per frame.
 */
package ralribex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velriren.skinuploader.R;

public class RalriBexOverlay extends SurfaceView implements
        SurfaceHolder.Callback {

    String TAG = "Skin Camera Overlay";

    private SurfaceHolder mHolder;
    /**
     * Holds one of the STATUS_ constants; drawInfo uses it to pick the banner text and colour, and
     * draw uses it to pick the fade behaviour.
     */
    private int status = 0;
    public boolean isFocus = false;
    public boolean isProcessing = false;
    public boolean isError = false;
    public boolean isUploading = false;
    public int uploadProgress = 0;
    /**
     * Eases towards uploadProgress a few frames at a time, so the ring grows smoothly instead of
     * jumping.
     */
    public int drawnUploadProgress = 0;
    public final static int STATUS_PREVIEW = 0;
    public final static int STATUS_FOCUS = 1;
    public final static int STATUS_END_FOCUS = 2;
    public final static int STATUS_QA_START = 3;
    public final static int STATUS_QA_FINISH = 4;
    public final static int STATUS_QA_FAIL = 5;
    public final static int STATUS_UPLOADING = 6;
    public final static int STATUS_UPLOAD_FAIL = 7;
    public final static int STATUS_FINISHED = 8;
    /**
     * Per-frame animation state: focusAngle turns the arcs, focusRadius pushes them outwards and
     * focusAlpha fades them, while animationLevel and its counter time the hold before a fade.
     */
    private int focusAngle = 0;
    private int focusRadius = 0;
    private boolean endingAnimation = false;
    private int animationLevel = 0;
    private int animationLevelCounter = 100;
    public Thread mThread;
    /**
     * Read by the render thread's loop and set by surfaceDestroyed to end that loop.
     */
    public boolean isStop = false;
    /**
     * These three flags are only read by drawInfo, to choose which failure message to show for
     * STATUS_QA_FAIL.
     */
    public boolean blurPassed = false;
    public boolean lightPassed = false;
    public boolean molePassed = false;
    /**
     * Translucent black fill used to dim the whole view and, again, behind the status banner.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whiteBorderPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    /**
     * Uses CLEAR mode, so shapes drawn with it erase pixels and punch a see-through hole in the
     * dimming.
     */
    private final Paint transparentPaint = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    private int focusAlpha;
    public RalriBexOverlay(Context context)
    {
        super(context);
        // Puts this surface above its window, and the TRANSPARENT format below lets cleared pixels
        // show what lies underneath.
        setZOrderOnTop(true);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setFormat(PixelFormat.TRANSPARENT);
        paint.setColor(Color.argb(60, 0, 0, 0));
        paint.setStyle(Paint.Style.FILL);
        whiteBorderPaint.setColor(Color.argb(60, 255, 255, 255));
        whiteBorderPaint.setStyle(Paint.Style.STROKE);
        transparentPaint.setColor(getResources().getColor(
                android.R.color.transparent));
        transparentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        isFocus = false;
        focusAlpha = 255;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Paints the same base frame that draw() produces, so the overlay is visible before the
        // thread's first frame.
        Canvas canvas = mHolder.lockCanvas();
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2,
                100, transparentPaint);
        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2,
                100, whiteBorderPaint);
        mHolder.unlockCanvasAndPost(canvas);
        status = STATUS_PREVIEW;
        isStop = false;
        // The loop has no delay, so all animation speeds are counted in frames; for example,
        // focusAngle moves one degree per frame.
        mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                while(!isStop)
                    draw();
            }
        });
        mThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "Surface destroyed, trying destroy thread");
        // Ends the draw loop after the current frame; the join is retried after an interrupt, so
        // the method only returns once the thread has stopped drawing on the surface.
        isStop = true;
        boolean retry = true;
        while(retry)
        {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
        mThread.interrupt();
    }

    public void onEndFocus(){
        isFocus = false;
    }

    /**
     * Each new status restarts the arcs at full opacity and base radius; isFocus ends up true only
     * for STATUS_FOCUS and STATUS_QA_FAIL.
     */
    public void setStatus(int newStatus){
        status = newStatus;
        focusRadius = 0;
        focusAlpha = 255;
        isFocus = status == STATUS_QA_FAIL || status == STATUS_FOCUS;
        switch (newStatus){
            case STATUS_PREVIEW:
            case STATUS_FOCUS:
                isProcessing = false;
                break;
            case STATUS_END_FOCUS:
                onEndFocus();
                isProcessing = true;
                break;
            case STATUS_QA_START:
            case STATUS_QA_FINISH:
                isProcessing = true;
                break;
            // Red arcs (isError) are held at level 2, which draw() counts down for 100 frames
            // before fading them.
            case STATUS_QA_FAIL:
                isProcessing = false;
                isError = true;
                endingAnimation = true;
                animationLevel = 2;
                break;
            case STATUS_UPLOADING:
                isUploading = true;
                break;
            case STATUS_UPLOAD_FAIL:
                isProcessing = true;
                isUploading = false;
                break;
            case STATUS_FINISHED:
                isProcessing = false;
                isUploading = true;
                break;
            default:
                break;
        }
    }

    /**
     * Only stores the target value; draw() moves drawnUploadProgress towards it.
     */
    public void setUploadProgress(int progress)
    {
        uploadProgress = progress;
    }

    /**
     * Builds the status banner: text 16 dp high, white by default, centred on a 100-pixel strip at
     * the top, with its baseline at y 64; a status not listed leaves the text empty.
     */
    private void drawInfo(Canvas canvas)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(this.getResources().getColor(R.color.white));
        paint.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        String StatusText = "";
        switch (status){
            case STATUS_FOCUS:
                StatusText = this.getResources().getString(R.string.status_focussing);
                break;
            case STATUS_END_FOCUS:
                StatusText = this.getResources().getString(R.string.status_hold_steady);
                paint.setColor(this.getResources().getColor(R.color.white));
                break;
            case STATUS_PREVIEW:
                StatusText = this.getResources().getString(R.string.status_touch);
                break;
            case STATUS_QA_START:
                StatusText = this.getResources().getString(R.string.status_saving);
                paint.setColor(this.getResources().getColor(R.color.orange));
                break;
            case STATUS_QA_FAIL:
                // Checks are reported in a fixed order: light first, then blur, then mole, so only
                // the first failed check is named.
                if(!lightPassed)
                    StatusText = this.getResources().getString(R.string.status_light_fail);
                else if(!blurPassed)
                    StatusText = this.getResources().getString(R.string.status_blur_fail);
                else
                    StatusText = this.getResources().getString(R.string.status_mole_fail);
                paint.setColor(this.getResources().getColor(R.color.red));
                break;
            case STATUS_UPLOADING:
                StatusText = this.getResources().getString(R.string.status_uploading);
                paint.setColor(this.getResources().getColor(R.color.dark_blue));
                break;
            case STATUS_UPLOAD_FAIL:
                StatusText = this.getResources().getString(R.string.status_upload_failed);
                paint.setColor(this.getResources().getColor(R.color.red));
                break;
            case STATUS_QA_FINISH:
                StatusText = this.getResources().getString(R.string.status_checking_quality);
                paint.setColor(this.getResources().getColor(R.color.orange));
                break;
            case STATUS_FINISHED:
                StatusText = this.getResources().getString(R.string.status_upload_complete);
                paint.setColor(this.getResources().getColor(R.color.green));
                break;

        }
        // Uses the field paint, so the top 100 pixels, already dimmed, are darkened once more
        // behind the text.
        canvas.drawRect(0, 0, this.getWidth(), 100, this.paint);
        canvas.drawText(StatusText, canvas.getWidth() / 2, 64, paint);
    }

    /**
     * Keeps the red, green and blue of baseColor and swaps in the given alpha; for example, alpha
     * 128 with white gives half-transparent white.
     */
    private static int applyAlpha(int alpha, int baseColor) {
        return Color.argb(alpha, Color.red(baseColor),
                Color.green(baseColor), Color.blue(baseColor));
    }

    /**
     * Clears and redraws the whole frame each call, so nothing from earlier frames remains; when
     * no canvas is available the frame is skipped.
     */
    protected void draw() {
        Canvas canvas = mHolder.lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            canvas.drawRect(0, 0, this.getWidth(), this.getHeight(), paint);
            canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2,
                    100, transparentPaint);
            canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2,
                    100, whiteBorderPaint);
            Paint fpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Arc colours take the current focusAlpha, so the fade in the ending animation applies
            // to both the focus paint and the green paint.
            int c = isError ? getResources().getColor(R.color.red) : getResources().getColor(R.color.white);
            c = applyAlpha(focusAlpha, c);
            fpaint.setColor(c);
            fpaint.setStyle(Paint.Style.STROKE);
            Paint spaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            c = applyAlpha(focusAlpha, getResources().getColor(R.color.green));
            spaint.setColor(c);
            spaint.setStyle(Paint.Style.STROKE);
            int mid_x = this.getWidth() / 2;
            int mid_y = this.getHeight() / 2;
            if(isUploading){
                Paint upaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                upaint.setColor(getResources().getColor(R.color.blue));
                upaint.setStyle(Paint.Style.STROKE);
                upaint.setStrokeWidth(40);
                // Ease the drawn progress towards the reported progress
                if(drawnUploadProgress < uploadProgress)
                    drawnUploadProgress += (uploadProgress - drawnUploadProgress) * 3 / 4 + 1;
                // Maps 0 to 100 onto 0 to 360 degrees (50 gives 180); the arc starts at -90, the
                // top, with radius 90, inside the 100-pixel clear circle.
                int uploadProgressAngle = (int) (drawnUploadProgress * 360.0f / 100.0f);
                canvas.drawArc(new RectF(mid_x -90, mid_y - 90,
                        mid_x + 90, mid_y + 90 ), -90 , uploadProgressAngle, false, upaint);
            }
            // The base radius of 110 sits just outside the clear circle; focusRadius adds to it
            // while arcs expand during a fade.
            if (isProcessing || isFocus || endingAnimation) {
                int rad = 110 + focusRadius;
                focusAngle++;

                // Draws four 70-degree arcs spaced 90 degrees apart, leaving 20-degree gaps; they
                // are white, or red after an error, while focusing, and green otherwise.
                if(isFocus) {
                    canvas.drawArc(new RectF(mid_x - rad, mid_y - rad,
                            mid_x + rad, mid_y + rad), focusAngle + 10, 70,
                            false, fpaint);
                    canvas.drawArc(new RectF(mid_x - rad, mid_y - rad,
                            mid_x + rad, mid_y + rad), focusAngle + 100, 70,
                            false, fpaint);
                    canvas.drawArc(new RectF(mid_x - rad, mid_y - rad,
                            mid_x + rad, mid_y + rad), focusAngle + 190, 70,
                            false, fpaint);
                    canvas.drawArc(new RectF(mid_x - rad, mid_y - rad,
                            mid_x + rad, mid_y + rad), focusAngle + 280, 70,
                            false, fpaint);
                }
                else
                {
                    canvas.drawArc(new RectF(mid_x - rad, mid_y - rad,
                            mid_x + rad, mid_y + rad), focusAngle + 10, 70,
                            false, spaint);
                    canvas.drawArc(new RectF(mid_x - rad, mid_y - rad,
                            mid_x + rad, mid_y + rad), focusAngle + 100, 70,
                            false, spaint);
                    canvas.drawArc(new RectF(mid_x - rad, mid_y - rad,
                            mid_x + rad, mid_y + rad), focusAngle + 190, 70,
                            false, spaint);
                    canvas.drawArc(new RectF(mid_x - rad, mid_y - rad,
                            mid_x + rad, mid_y + rad), focusAngle + 280, 70,
                            false, spaint);
                }

                // Holds the failure arcs for 100 frames, then switches to level 1 so the fade
                // below begins.
                if(endingAnimation && animationLevel == 2){
                    animationLevelCounter--;
                    if(animationLevelCounter == 0) {
                        animationLevelCounter = 100;
                        animationLevel = 1;
                    }
                }

                // Expand the arcs outwards while fading them out
                if(endingAnimation && (animationLevel == 1 || status == STATUS_QA_FINISH))
                {
                    // The radius moves an eighth of the way towards 255 and alpha drops by a sixth
                    // of what is left; from 0/255 the first frame gives radius 31 and alpha 218,
                    // and after about fifteen frames alpha falls below 5.
                    focusRadius += (255 - focusRadius) / 8;
                    focusAlpha -= (255 - focusRadius) / 6;
                }
                if(focusAlpha < 5) {
                    focusAlpha = 0;
                    endingAnimation = false;
                    animationLevel = 0;
                    // Under STATUS_QA_FINISH the fade restarts from full alpha at base radius, so
                    // the arcs pulse outwards again and again until the status changes.
                    if(status == STATUS_QA_FINISH)
                    {
                        focusAlpha = 255;
                        focusRadius = 0;
                        endingAnimation = true;
                        animationLevel = 1;
                    }
                }
            }

            // The banner is drawn last, so it sits above the arcs and the dimming.
            drawInfo(canvas);
            mHolder.unlockCanvasAndPost(canvas);
        }
    }
}
