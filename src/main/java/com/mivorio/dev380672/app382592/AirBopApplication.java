package com.mivorio.dev380672.app382592;

import android.app.Application;

/**
 * Plain stand-in for the AirBop push service's application base: an Application that registers
 * for no push messages.
 */
public class AirBopApplication extends Application {
}
