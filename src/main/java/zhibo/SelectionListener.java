package zhibo;

/** What ZhiboRegisterActivity's fragments report a choice to (the activity's selectionListener; nothing sets it yet). */
public interface SelectionListener {
}
