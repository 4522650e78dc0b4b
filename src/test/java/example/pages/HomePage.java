package example.pages;

/** A Wicket component class of the example application. */
public class HomePage {
}
