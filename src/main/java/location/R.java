package location;

public final class R {
    private R() {}
}
