package it.sephiroth.android.wheel;

public final class R {
    public static final class attr {
        public static final int bigIndicatorColor = 0x7f010168;
        public static final int bigTicks = 0x7f010166;
        public static final int numRotations = 0x7f010164;
        public static final int smallIndicatorColor = 0x7f010169;
        public static final int smallTicks = 0x7f010165;
        public static final int ticks = 0x7f010163;
        public static final int valueIndicatorColor = 0x7f010167;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020156;
        public static final int line_light = 0x7f0201b5;
        public static final int wheel_radio_background = 0x7f02023e;
    }
    public static final class string {
        public static final int app_name = 0x7f0700b4;
        public static final int hello = 0x7f070309;
    }
    public static final class styleable {
        /** Attributes that can be used with a Wheel.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #Wheel_numRotations 1}</code></td><td></td></tr>
           <tr><td><code>{@link #Wheel_ticks 0}</code></td><td></td></tr>
           </table>
           @see #Wheel_numRotations
           @see #Wheel_ticks
         */
        public static final int[] Wheel = {
            0x7f010163, 0x7f010164
        };
        /**
          <p>This symbol is the offset where the {@link it.sephiroth.android.wheel.R.attr#numRotations}
          attribute's value can be found in the {@link #Wheel} array.
          @attr name it.sephiroth.android.wheel:numRotations
        */
        public static final int Wheel_numRotations = 1;
        /**
          <p>This symbol is the offset where the {@link it.sephiroth.android.wheel.R.attr#ticks}
          attribute's value can be found in the {@link #Wheel} array.
          @attr name it.sephiroth.android.wheel:ticks
        */
        public static final int Wheel_ticks = 0;
        /** Attributes that can be used with a WheelRadio.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #WheelRadio_bigIndicatorColor 3}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelRadio_bigTicks 1}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelRadio_smallIndicatorColor 4}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelRadio_smallTicks 0}</code></td><td></td></tr>
           <tr><td><code>{@link #WheelRadio_valueIndicatorColor 2}</code></td><td></td></tr>
           </table>
           @see #WheelRadio_bigIndicatorColor
           @see #WheelRadio_bigTicks
           @see #WheelRadio_smallIndicatorColor
           @see #WheelRadio_smallTicks
           @see #WheelRadio_valueIndicatorColor
         */
        public static final int[] WheelRadio = {
            0x7f010165, 0x7f010166, 0x7f010167, 0x7f010168,
            0x7f010169
        };
        /**
          <p>This symbol is the offset where the {@link it.sephiroth.android.wheel.R.attr#bigIndicatorColor}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr name it.sephiroth.android.wheel:bigIndicatorColor
        */
        public static final int WheelRadio_bigIndicatorColor = 3;
        /**
          <p>This symbol is the offset where the {@link it.sephiroth.android.wheel.R.attr#bigTicks}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr name it.sephiroth.android.wheel:bigTicks
        */
        public static final int WheelRadio_bigTicks = 1;
        /**
          <p>This symbol is the offset where the {@link it.sephiroth.android.wheel.R.attr#smallIndicatorColor}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr name it.sephiroth.android.wheel:smallIndicatorColor
        */
        public static final int WheelRadio_smallIndicatorColor = 4;
        /**
          <p>This symbol is the offset where the {@link it.sephiroth.android.wheel.R.attr#smallTicks}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr name it.sephiroth.android.wheel:smallTicks
        */
        public static final int WheelRadio_smallTicks = 0;
        /**
          <p>This symbol is the offset where the {@link it.sephiroth.android.wheel.R.attr#valueIndicatorColor}
          attribute's value can be found in the {@link #WheelRadio} array.
          @attr name it.sephiroth.android.wheel:valueIndicatorColor
        */
        public static final int WheelRadio_valueIndicatorColor = 2;
    };
}
