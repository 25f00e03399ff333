package nl.jalvimex;

/**
 * A stat of type 2; StatEventActivity shows it with its three answers.
 */
public class StatDatePickerActivity extends StatEventActivity {
}
