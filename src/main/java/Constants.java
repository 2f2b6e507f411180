final class Constants {

    // Fade alpha per second in fixed point; at 83 ms a frame a fade takes about six frames.
    static final int fadeSpeed = 765 << 8;
}
