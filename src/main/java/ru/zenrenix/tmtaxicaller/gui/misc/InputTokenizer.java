package ru.zenrenix.tmtaxicaller.gui.misc;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import ru.zenrenix.tmtaxicaller.utils.StringUtils;

/**
 * Класс выполняет разбивку введенной строки на токены по определенным правилам
 */
public class InputTokenizer {

    // Выражение для поиска символов-разделителей, заменяемых на пробел
    private static final String DELIMITING_REGEX = "[^\\p{L}\\w\\-]";

    // Выражение для добавления пробела между нецифровым символом и следующим за ним числом
    private static final String PRE_NUMBER_SPLIT_REGEX = "([^\\d\\s])(\\d)";

    // Выражение для добавления пробела между числом в начале строки и следующим за ним символом
    private static final String POST_NUMBER_SPLIT_REGEX = "(^\\s*\\d+)([^\\d\\s])";

    // Выражение для добавления пробела между числом и дефисом
    private static final String POST_NUMBER_BEFORE_SCORE_REGEX = "(\\d)(\\-)";

    /**
     * Набор префиксов для названия улицы
     */
    private Set<String> mStreetPrefixes;

    /**
     * Конструктор по умолчанию
     */
    public InputTokenizer() {
        // Starts with the built-in prefixes; LocalAndTMGeoCoder replaces them with its resource
        // list right after construction.
        setStreetPrefixes(getDefaultStreetPrefixes());
    }

    /**
     * Возвращает список префиксов по умолчанию
     *
     * @return Список по умолчанию
     */
    private Set<String> getDefaultStreetPrefixes() {
        String[] streetPrefixes = new String[]{"ул", "улица"};
        // A mutable HashSet so callers can pass or swap sets freely; matching in
        // deleteStreetPrefix ignores case, so "УЛ" is removed too.
        return new HashSet<>(Arrays.asList(streetPrefixes));
    }

    /**
     * The set is kept by reference, not copied, and must not be null while deleteStreetPrefix
     * runs.
     */
    public void setStreetPrefixes(Set<String> streetPrefixes) {
        this.mStreetPrefixes = streetPrefixes;
    }

    /**
     * Заменяет все символы разделители на пробел
     *
     * @param inputString Исходная строка
     * @return Целевая строка
     */
    public String stripOfDelimitingCharacters(String inputString) {
        // Keeps letters (any script), digits, underscore and hyphen; everything else becomes a
        // space, e.g. "ул.Ленина,12" -> "ул Ленина 12".
        return inputString.replaceAll(DELIMITING_REGEX, " ");
    }

    /**
     * Splits a number from the non-space character before it, e.g. "Ленина12" -> "Ленина 12", so
     * the house number becomes its own token.
     */
    public String insertSpaceBeforeNumbers(String inputString) {
        return Pattern.compile(PRE_NUMBER_SPLIT_REGEX).
                matcher(inputString).replaceAll("$1 $2");

    }

    /**
     * Only a number at the start of the string, after any leading spaces, is split from the
     * character after it, e.g. "12а Ленина" -> "12 а Ленина". Numbers later in the string keep
     * their letter suffix, e.g. "12а".
     */
    public String insertSpaceAfterFirstNumber(String inputString) {
        return Pattern.compile(POST_NUMBER_SPLIT_REGEX).
                matcher(inputString).replaceFirst("$1 $2");
    }

    /**
     * Only the first digit followed by a hyphen is split, e.g. "12-1" -> "12 -1".
     */
    public String insertSpaceAfterNumberBeforeScore(String inputString) {
        return Pattern.compile(POST_NUMBER_BEFORE_SCORE_REGEX).
                matcher(inputString).replaceFirst("$1 $2");
    }

    /**
     * Удаляет из строки токены, совпадающие с префиксами улицы
     *
     * @param inputString исходная строка
     * @return целевая строка
     */
    public String deleteStreetPrefix(String inputString) {
        // Tokens are matched whole, so "улица" inside "Мичуринулица" is not removed.
        String[] tokens = inputString.split("\\s+");

        StringBuilder resultStringBuilder = new StringBuilder();

        for (String token : tokens) {
            if (!StringUtils.containsIgnoreCase(mStreetPrefixes, token)) {
                resultStringBuilder.append(token);
                resultStringBuilder.append(" ");
            }
        }

        // Each kept token is followed by one space, so the result always ends with a space (or is
        // empty). The final split in tokenize drops the trailing empty part.
        return resultStringBuilder.toString();
    }

    /**
     * Производит разбивку введенной строки на токены
     *
     * @param inputString Исходная строка
     * @return Массив токенов
     */
    public List<String> tokenize(String inputString) {
        // Order matters. Delimiters are turned into spaces first so the number rules see clean
        // words. Prefixes are removed twice because insertSpaceAfterFirstNumber can expose a new
        // one, e.g. "5ул" -> "5 ул" -> "5".
        String normalizedInputString1 = stripOfDelimitingCharacters(inputString);
        String normalizedInputString2 = insertSpaceBeforeNumbers(normalizedInputString1);
        String normalizedInputString3 = insertSpaceAfterNumberBeforeScore(normalizedInputString2);
        String normalizedInputString4 = deleteStreetPrefix(normalizedInputString3);
        String normalizedInputString5 = insertSpaceAfterFirstNumber(normalizedInputString4);
        String normalizedInputString6 = deleteStreetPrefix(normalizedInputString5);

        // String.split keeps a leading empty token when the string starts with whitespace, so
        // leading spaces are stripped before the final split.
        String normalizedInputString = removeLeadingSpaces(normalizedInputString6);

        // Empty or all-delimiter input gives a one-element list holding "". The returned list is
        // fixed-size, so callers copy it before removing tokens.
        return Arrays.asList(normalizedInputString.split("\\s+"));
    }

    /**
     * Удаляет первые пробелы во входной строке
     *
     * @param inputString Входная строка
     * @return Выходная строка
     */
    public String removeLeadingSpaces(String inputString) {
        return inputString.replaceAll("^\\s+", "");
    }

    /**
     * Разбивает строку ввода на токены улицы с городом и токен дома (либо пустую строку, если
     * дом не введен).
     * Например,
     * при вводе "Дейнеки 93" возвращает "Дейнеки" и "93"
     * при вводе "Дейнеки" возвращает "Дейнеки" и ""
     * при вводе "Дейнеки сумы" возвращает "Дейнеки сумы" и ""
     * при вводе "Дейнеки сумы 93 саратов" возвращает "Дейнеки сумы" и "93"
     * при вводе "93" возвращает "93" и ""
     *
     * @param inputTokens Исходный список токенов
     * @return Результат разбиения
     */
    public SplitResult splitToStreetWithCityAndHouseTokens(List<String> inputTokens) {

        // Единственный токен всегда считается улицей
        if (inputTokens.size() > 1) {
            // ищем первый токен, начинающийся с цифры, начиная со второго
            for (int i = 1; i < inputTokens.size(); i++) {

                // The first token is never taken as a house, even if it starts with a digit.
                // Tokens after the house token are dropped, e.g. "саратов" in the javadoc example.
                if (Character.isDigit(inputTokens.get(i).charAt(0))) {

                    // список токенов улицы
                    List<String> streetAndCityTokens = inputTokens.subList(0, i);
                    // токен дома
                    String houseToken = inputTokens.get(i);
                    // streetAndCityTokens is a subList view, so it reflects later changes to
                    // inputTokens.
                    return new SplitResult(streetAndCityTokens, houseToken);
                }
            }
        }
        // Дома в введенной строке нет
        List<String> streetAndCityTokens = inputTokens;

        // токен дома
        String houseToken = "";

        return new SplitResult(streetAndCityTokens, houseToken);
    }

    /**
     * Разбивает строку ввода на токены улицы с городом и токен дома (либо пустую строку, если
     * дом не введен).
     * Например,
     * при вводе "Дейнеки 93" возвращает "Дейнеки" и "93"
     * при вводе "Дейнеки" возвращает "Дейнеки" и ""
     * при вводе "Дейнеки сумы" возвращает "Дейнеки сумы" и ""
     * при вводе "Дейнеки сумы 93 саратов" возвращает "Дейнеки сумы" и "93"
     * при вводе "93" возвращает "93" и ""
     *
     * @param inputString Исходная строка
     * @return Результат разбиения
     */
    public SplitResult splitToStreetWithCityAndHouseTokens(String inputString) {

        // получаем входной список
        List<String> inputTokens = tokenize(inputString);

        // Единственный токен всегда считается улицей
        if (inputTokens.size() > 1) {
            // ищем первый токен, начинающийся с цифры, начиная со второго
            for (int i = 1; i < inputTokens.size(); i++) {

                // Same rule as the list overload; the input here is first normalized by tokenize.
                if (Character.isDigit(inputTokens.get(i).charAt(0))) {

                    // список токенов улицы
                    List<String> streetAndCityTokens = inputTokens.subList(0, i);
                    // токен дома
                    String houseToken = inputTokens.get(i);
                    return new SplitResult(streetAndCityTokens, houseToken);
                }
            }
        }
        // Дома в введенной строке нет
        List<String> streetAndCityTokens = inputTokens;

        // токен дома
        String houseToken = "";

        return new SplitResult(streetAndCityTokens, houseToken);
    }

    /**
     * Вспомогательный класс - результат разбиения строки ввода на улицу, город и дом
     */
    public static class SplitResult {
        private List<String> mStreetAndCityTokens;
        private String mHouseToken;

        public SplitResult(List<String> streetAndCityTokens, String houseToken) {
            this.mStreetAndCityTokens = streetAndCityTokens;
            this.mHouseToken = houseToken;
        }

        public List<String> getStreetAndCityTokens() {
            return mStreetAndCityTokens;
        }

        public String getHouseToken() {
            return mHouseToken;
        }
    }
}
