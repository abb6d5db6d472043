// Stand-in for Architectury's dev.architectury.event.EventResult (the real library is not available here).
package dev.architectury.event;

/** A listener's answer: pass on to the next listener, or interrupt with true, false or no value. */
public final class EventResult {
    private static final EventResult PASS = new EventResult(false, null);
    private static final EventResult TRUE = new EventResult(true, Boolean.TRUE);
    private static final EventResult FALSE = new EventResult(true, Boolean.FALSE);
    private final boolean interrupts;
    private final Boolean value;

    private EventResult(boolean interrupts, Boolean value) {
        this.interrupts = interrupts;
        this.value = value;
    }

    public static EventResult pass() { return PASS; }
    public static EventResult interruptTrue() { return TRUE; }
    public static EventResult interruptFalse() { return FALSE; }

    public boolean interruptsFurtherEvaluation() { return interrupts; }
    public boolean isTrue() { return value == Boolean.TRUE; }
    public boolean isFalse() { return value == Boolean.FALSE; }
}
