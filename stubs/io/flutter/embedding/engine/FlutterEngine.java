// Stand-in for Flutter's engine, which no registry serves: it holds the messenger that the app's
// channels register on; no Dart code runs.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
