/*
 * Draws expanding black rings centred on a white surface, on a separate thread at about 25 frames
 * per second. surfaceCreated starts the DrawThread and surfaceDestroyed stops and joins it, both
 * under the view's lock, so at most one thread exists. Each frame the thread locks the canvas and
 * calls drawCircles, which adds rings, grows and fades each one, and drops rings past the top
 * edge. The circles list is touched only from that thread.
 */
package quavero.appsshare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

public class Hot_spot_surface_view extends SurfaceView implements SurfaceHolder.Callback {

    SurfaceHolder holder;
    private DrawThread drawThread;
    ArrayList<Circle> circles;
    Paint paint;

    public Hot_spot_surface_view(Context context, AttributeSet set) {
        super(context, set);
        getHolder().addCallback(this);

        circles = new ArrayList<>();
        paint = new Paint();
        paint.setColor(Color.WHITE);
    }

    private void drawCircles(Canvas canvas) {
        if (circles.size() == 0)
            circles.add(new Circle(canvas));
        // A new ring is added only when fewer than three exist and the smallest is already larger
        // than a sixth of the height. On a 1920-pixel-high surface that means a radius above 320,
        // about 30 frames after the previous ring started.
        if (circles.size() < 3 && circles.size() > 0) {
            // find the smallest
            float smallest = circles.get(0).radius;
            for (Circle cir : circles)
                smallest = cir.radius < smallest ? cir.radius : smallest;
            if (smallest > canvas.getHeight() / 6.0f)
                circles.add(new Circle(canvas));
        }
        // Filling the whole canvas white each frame erases the previous frame's rings before they
        // are redrawn.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        ArrayList<Circle> toBeRemoved = new ArrayList<>();
        for (Circle cir : circles) {
            cir.draw();
            // A ring is centred at half the height, so it is dropped once its radius passes
            // height/2. On a 1080 by 1920 surface it grows 10.8 pixels per frame and is dropped
            // after 89 frames; its alpha already reached 0 at frame 80.
            if (cir.centerY - cir.radius < 0)
                toBeRemoved.add(cir);
        }
        // remove circles that grew past the top edge
        for (Circle c : toBeRemoved) {
            circles.remove(c);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        this.holder = holder;
        synchronized (this) {
            if (drawThread == null) {
                drawThread = new DrawThread();
                drawThread.start();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            if (drawThread != null) {
                // Clearing running lets the loop end after its current frame. The join waits for
                // that, retrying if interrupted, so no drawing happens on a destroyed surface.
                drawThread.running = false;
                boolean retry = true;
                while (retry) {
                    try {
                        drawThread.join();
                        retry = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                drawThread = null;
            }
        }
    }

    private class DrawThread extends Thread {
        /**
         * 1000 / 25 gives 40 ms per frame.
         */
        private long frameDelay = 1000 / 25;
        public volatile boolean running = true;
        long lastFrameTime = 0L;

        private void throttleFrame() {
            // Deadlines advance by a fixed 40 ms from the start time, not from when a frame ended,
            // so a slow frame gets no sleep and later frames catch up. Example: with start 1000
            // and the first frame done at 1030, it sleeps 10 ms.
            lastFrameTime += frameDelay;
            long toSleep = lastFrameTime - System.currentTimeMillis();
            if (toSleep > 0) {
                try {
                    sleep(toSleep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            Canvas canvas = null;
            lastFrameTime = System.currentTimeMillis();
            // Read once into a local so the whole loop uses the holder present when the thread
            // started.
            SurfaceHolder h = holder;
            while (running) {
                try {
                    canvas = h.lockCanvas();
                    synchronized (h) {
                        drawCircles(canvas);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    if (canvas != null) {
                        h.unlockCanvasAndPost(canvas);
                    }
                }
                throttleFrame();
            }
        }
    }

    class Circle {
        Canvas canvas;
        Paint paint;
        float centerX, centerY, radius;
        int width, height;

        public Circle(Canvas canvas) {
            paint = new Paint();
            paint.setColor(Color.argb(255, 0, 0, 0));
            paint.setStyle(Paint.Style.STROKE);
            width = canvas.getWidth();
            paint.setStrokeWidth(width / 100.0f);
            paint.setAntiAlias(true);
            radius = 1;
            this.canvas = canvas;
            height = canvas.getHeight();
            centerX = canvas.getWidth() / 2.0f;
            centerY = canvas.getHeight() / 2.0f;
        }

        private void grow() {
            // Grows by 1% of the canvas width per frame, the same amount as the stroke width.
            radius += width / 100.0f;
        }

        private void fade() {
            // Fading starts at one sixth of the height and drops alpha by 5 per frame, from 255 to
            // 0 in 51 frames, where it stays.
            if (radius > height / 6.0f) {
                int alpha = Math.max(0, Color.alpha(paint.getColor()) - 5);
                paint.setColor(Color.argb(alpha, 0, 0, 0));
            }
        }

        public void draw() {
            grow();
            fade();
            canvas.drawCircle(centerX, centerY, radius, paint);
        }
    }

}
