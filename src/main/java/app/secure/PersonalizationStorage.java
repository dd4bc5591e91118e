/*
 * Error status preset to the personalization event type, with null as its second argument.
 */
package app.secure;

public class PersonalizationStorage extends ErrorStatus {

    public PersonalizationStorage() {
        super(KeyEventSource.EventType.PERSONALIZATION, null);
    }
}
