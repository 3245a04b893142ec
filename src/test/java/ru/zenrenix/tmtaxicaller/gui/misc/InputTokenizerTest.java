package ru.zenrenix.tmtaxicaller.gui.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import ru.zenrenix.tmtaxicaller.R;

/**
 * Typed address text split into street (with city) tokens and a house token, the way the local
 * geocoder sets the tokenizer up: with the ignored words of the resources as street prefixes.
 */
@RunWith(RobolectricTestRunner.class)
public class InputTokenizerTest {
    private final InputTokenizer mTokenizer = new InputTokenizer();

    {
        mTokenizer.setStreetPrefixes(new HashSet<>(Arrays.asList(
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.ignoredWords))));
    }

    private String split(String input) {
        InputTokenizer.SplitResult result = mTokenizer.splitToStreetWithCityAndHouseTokens(input);
        // The street and city tokens as a list, a space, then the house token; with no house, a
        // trailing space.
        return result.getStreetAndCityTokens() + " " + result.getHouseToken();
    }

    @Test
    public void delimitersPrefixesAndNumbersMakeTokens() {
        assertEquals(Arrays.asList("Ленина", "12"), mTokenizer.tokenize(" ул.Ленина,12"));
        assertEquals(Arrays.asList("Мира", "5"), mTokenizer.tokenize("ПРОСПЕКТ Мира5"));
        // A number at the start is split from its letter and a prefix glued to it goes.
        assertEquals(Arrays.asList("5", "Мира"), mTokenizer.tokenize("5пр Мира"));
        // Only the leading number loses its letter; "12а" later stays whole.
        assertEquals(Arrays.asList("12", "а", "Мира", "12а"), mTokenizer.tokenize("12а Мира 12а"));
        // A prefix inside a word stays.
        assertEquals(Arrays.asList("Мичуринулица"), mTokenizer.tokenize("Мичуринулица"));
        // Only delimiters give one empty token, not an empty list.
        assertEquals(Arrays.asList(""), mTokenizer.tokenize(" ,. "));
    }

    @Test
    public void firstNumberAfterTheFirstTokenIsTheHouse() {
        assertEquals("[Дейнеки] 93", split("Дейнеки 93"));
        // The prefix "улица" is dropped, and everything after the house is dropped.
        assertEquals("[Дейнеки, сумы] 93", split("улица Дейнеки, сумы 93 саратов"));
        assertEquals("[Дейнеки, сумы] ", split("Дейнеки сумы"));
        // A lone number is the first token, so it is a street token, not a house.
        assertEquals("[93] ", split("93"));
        // "12-1" yields house "12".
        assertEquals("[Ленина] 12", split("Ленина 12-1"));
    }
}
