package zhibo;

/** What ZhiboRegisterActivity's fragments read their data from (the activity's dataProvider; nothing sets it yet). */
public interface DataProvider {
}
