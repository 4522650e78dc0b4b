package example.pages;

/** A component class that only the IDE's output directory holds. */
public class NewPage {
}
