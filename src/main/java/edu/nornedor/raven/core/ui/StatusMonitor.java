/*
 * Shows a 16-pixel raven icon that animates while any registered thread pool has a running task
 * and stays still otherwise. The single lazily built instance loads both images and starts a
 * one-thread scheduler that calls poll every 100 ms after a first 50 ms delay. Callers register
 * pools with addPool and removePool and place the getImageView node in their scene.
 */
package edu.nornedor.raven.core.ui;

import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class StatusMonitor {
    private static StatusMonitor instance;
    private final ImageView imageView = new ImageView();
    private final Image still;
    private final Image animate;
    private final ArrayList<ThreadPoolExecutor> pools = new ArrayList<>();


    private StatusMonitor() {
        final URL animUrl = getClass().
                getResource("raven-flying-anim-16.gif");
        final URL staticUrl = getClass().getResource("RavenFlying0-16.gif");
        // Both resources must resolve; otherwise the constructor throws, instance stays null, and
        // the next getInstance call tries again.
        if (animUrl != null && staticUrl != null) {
            animate = new Image(animUrl.toExternalForm());
            still = new Image(staticUrl.toExternalForm());
            // Equal fit width and height with preserved ratio keep any source image inside a 16 by
            // 16 box.
            double reduction = 16;
            imageView.setSmooth(true);
            imageView.setPreserveRatio(true);
            imageView.setFitWidth(reduction);
            imageView.setFitHeight(reduction);
            imageView.setImage(still);
            ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
            //check periodically if any animation needed
            scheduledThreadPoolExecutor.scheduleAtFixedRate(this::poll, 50, 100, TimeUnit.MILLISECONDS);
        } else {
            throw new RuntimeException("raven-flying-anim-16.gif not found");
        }
    }

    public static StatusMonitor getInstance() {
        if (instance == null) {
            instance = new StatusMonitor();
        }
        return instance;
    }

    private void poll() {
        boolean active = false;
        // Stops at the first pool whose active count is above zero; an empty list leaves the still
        // image.
        for (ThreadPoolExecutor pool : pools) {
            if (pool.getActiveCount() > 0) {
                active = true;
                break;
            }
        }
        // the image view is shown in a scene: change it on the FX thread
        if (active) {
            Platform.runLater(() -> imageView.setImage(animate));
        } else {
            // The still image is posted on every idle tick, even when it is already shown.
            Platform.runLater(() -> imageView.setImage(still));

        }

    }

    public void addPool(final ThreadPoolExecutor pool) {
        pools.add(pool);
    }

    public void removePool(final ThreadPoolExecutor pool) {
        pools.remove(pool);
    }

    public ImageView getImageView() {
        return imageView;
    }


}
