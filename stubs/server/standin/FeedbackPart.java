package standin;

/** PLACEHOLDER: filled by the feedback area. */
public class FeedbackPart {
    public FeedbackPart(EventPart events) {
    }
}
