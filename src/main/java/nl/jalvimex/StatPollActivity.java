package nl.jalvimex;

/**
 * A stat of type 3; StatEventActivity shows it with its three answers.
 */
public class StatPollActivity extends StatEventActivity {
}
