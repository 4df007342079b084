package fr.ralronor.openflwebview;

public final class R
{
    public static final class drawable
    {
        public static final int close = 0x7f020000;
    }
}
