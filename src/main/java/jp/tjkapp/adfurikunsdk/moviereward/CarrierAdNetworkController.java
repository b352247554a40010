package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Native ad networks over a mobile connection: slower polling, and no more workers while two ads
 * wait to play.
 */
class CarrierAdNetworkController extends AdNetworkController {

    @Override
    String getNetworkType() {
        return "Mobile";
    }

    @Override
    long getSetupDelay() {
        // Every delay here is longer than its Wi-Fi counterpart.
        return 3000;
    }

    @Override
    long getRetryInterval() {
        return 5000;
    }

    @Override
    long getLongInterval() {
        return 60000;
    }

    @Override
    int getMaxRetryCount() {
        // Half the Wi-Fi controller's retries, ten.
        return 5;
    }

    @Override
    int getMaxQueueSize() {
        return 2;
    }
}
