/*
 * Terminal factory service of card terminals: the terminals given to it, none when it gets no
 * collection; PrivilegedCreator builds one with no parameter.
 */
package reader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * A parameter that is a Collection becomes the terminal list without its elements' type being
 * checked. Any other parameter, null included, gives an empty list. The list is read live on each
 * call to list, so later changes to the collection show up there.
 */
public class ReaderFactory extends TerminalFactorySpi {
    public final Collection<CardTerminal> terminals;

    @SuppressWarnings("unchecked")
    public ReaderFactory(Object parameter) {
        terminals = parameter instanceof Collection ? (Collection<CardTerminal>) parameter : new ArrayList<CardTerminal>();
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new CardTerminals() {
            @Override
            public List<CardTerminal> list(State state) throws CardException {
                List<CardTerminal> found = new ArrayList<>();
                for (CardTerminal terminal : terminals) {
                    boolean present = terminal.isCardPresent();
                    // ALL takes every terminal. CARD_PRESENT and CARD_INSERTION take the terminals
                    // that hold a card, and CARD_ABSENT and CARD_REMOVAL take those without one; a
                    // terminal with a card, for instance, passes CARD_INSERTION but not
                    // CARD_REMOVAL.
                    if (state == State.ALL || present == (state == State.CARD_PRESENT || state == State.CARD_INSERTION)) {
                        found.add(terminal);
                    }
                }
                return found;
            }

            @Override
            public boolean waitForChange(long timeout) {
                // No change is reported for any timeout, and the call returns at once.
                return false;
            }
        };
    }
}
