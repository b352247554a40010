package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Native ad networks over Wi-Fi: workers are set up one after another without a queue limit.
 */
class WifiAdNetworkController extends AdNetworkController {

    @Override
    String getNetworkType() {
        return "Wifi";
    }

    @Override
    long getSetupDelay() {
        // Each delay is shorter than on a mobile connection.
        return 1000;
    }

    @Override
    long getRetryInterval() {
        return 3000;
    }

    @Override
    long getLongInterval() {
        return 30000;
    }

    @Override
    int getMaxRetryCount() {
        return 10;
    }

    @Override
    int getMaxQueueSize() {
        // No practical limit on the queue.
        return Integer.MAX_VALUE;
    }
}
