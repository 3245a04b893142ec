/*
 * Shared full-text address search for the local database and server geocoders. geoCode tokenizes
 * the input, and when city filtering is on it removes every token that names a known city,
 * recording whether any matched and whether one was the selected city. The remaining tokens are
 * split into street tokens and a house token. Subclasses supply the street/POI lookup and the
 * per-street house lookup; with no house token the streets and POIs are returned, otherwise only
 * houses of matching streets. filterResultIfNeeded finally keeps only items in the selected city
 * unless the user typed a different city.
 */
package ru.zenrenix.tmtaxicaller.gui.misc.geocoding;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.zenrenix.tmtaxicaller.R;
import ru.zenrenix.tmtaxicaller.db.DbAndTMAddresses;
import ru.zenrenix.tmtaxicaller.domain.SuggestItem;
import ru.zenrenix.tmtaxicaller.gui.misc.InputTokenizer;
import ru.zenrenix.tmtaxicaller.utils.StringUtils;
import ru.zenrenix.tmtaxicaller.wrap.Customization;
import ru.zenrenix.tmtaxicaller.wrap.ServiceListProvider;
import ru.zenrenix.tmtaxicaller.wrap.SettingsProvider;

/**
 * Базовый класс для локального геокодера и геокодера Zenrenix. Определяет, есть ли в строке
 * токен города, и если есть, вырезает город из поискового запроса. Также сам парсит запрос на
 * токены улицы и дома.
 */
public abstract class LocalAndTMGeoCoder implements GeoCoder {

    /**
     * Fallback cap that the constructor overwrites with Customization.getMaxSearchedItemsCount();
     * LocalGeoCoder passes it to its street and POI lookup.
     */
    protected int mMaxObjectsCount = 50;
    protected Context mContext;
    protected InputTokenizer mInputTokenizer;
    protected SettingsProvider settingsProvider;

    public LocalAndTMGeoCoder(Context context) {
        mContext = context;
        mInputTokenizer = new InputTokenizer();
        // The ignoredWords resource replaces the tokenizer's default prefixes, so those words are
        // dropped from queries as whole tokens, ignoring case.
        mInputTokenizer.setStreetPrefixes(getStreetPrefixes());
        mMaxObjectsCount = Customization.getMaxSearchedItemsCount();
        settingsProvider = new SettingsProvider(mContext);
    }

    /**
     * Задает максимальное количество объектов для возврата через геокодер
     *
     * @param maxObjectsCount Задаваемое количество
     */
    public void setMaxObjectsCount(int maxObjectsCount) {
        mMaxObjectsCount = maxObjectsCount;
    }

    protected abstract List<DbAndTMAddresses.AddressItem> internalGetStreetsAndPOIs(List<String> streetAndCityTokens) throws IOException;

    protected abstract List<DbAndTMAddresses.AddressItem> internalGetHousesWithHeuristic(DbAndTMAddresses.Street street, String houseToken) throws IOException;

    /**
     * Полнотекстовый поиск улиц, домов и POI по строке
     *
     * @param inputString Полнотекстовая строка адреса
     * @return Список найденных адресов
     */
    @Override
    public List<SuggestItem> geoCode(String inputString) {
        // The tokens are copied into an ArrayList because the loop below removes them through an
        // iterator, and the Arrays.asList list returned by tokenize is fixed-size.
        List<String> allTokens = new ArrayList<>();

        allTokens.addAll(mInputTokenizer.tokenize(inputString));

        boolean isCityTokenPresent = false;
        boolean isCityTokenCurrent = false;

        String currentCity = settingsProvider.getSelectedCity();

        //Проверяем наличие токена города среди токенов и вырезаем его если надо
        if (Customization.filterAddressesBySelectedCity()) {
            // Every token equal to any city name is removed, not just the first. For example, with
            // known cities Sumy and Saratov and Saratov selected, tokens "Deineki Sumy 93" become
            // "Deineki 93" with present true and current false.
            for (String cityName : ServiceListProvider.instance().getCityNames()) {
                Iterator<String> tokensIterator = allTokens.iterator();
                while (tokensIterator.hasNext()) {
                    String token = tokensIterator.next();
                    if (StringUtils.equalsIgnoreCase(cityName, token)) {
                        isCityTokenPresent = true;
                        tokensIterator.remove();
                        if (StringUtils.equalsIgnoreCase(currentCity, token)) {
                            isCityTokenCurrent = true;
                        }
                    }
                }
            }
        }

        // The first token after the first one that starts with a digit becomes the house, and
        // later tokens are dropped. If every token was a city name, the street list is empty and
        // the house token is "".
        InputTokenizer.SplitResult splitResult = mInputTokenizer.splitToStreetWithCityAndHouseTokens(allTokens);

        List<String> streetAndCityTokens = splitResult.getStreetAndCityTokens();
        String houseToken = splitResult.getHouseToken();

        List<SuggestItem> result = new ArrayList<>();
        try {
            List<DbAndTMAddresses.AddressItem> streetsAndPOIs = internalGetStreetsAndPOIs(streetAndCityTokens);
            // With a house token, POIs are discarded and only Street items are expanded. Both
            // subclasses keep just the houses whose name starts with the token.
            if ("".equals(houseToken)) {
                result.addAll(streetsAndPOIs);
            } else {
                for (DbAndTMAddresses.AddressItem item : streetsAndPOIs) {
                    if (item.getType() == DbAndTMAddresses.AddressType.Street) {
                        result.addAll(internalGetHousesWithHeuristic(((DbAndTMAddresses.Street) item), houseToken));
                    }
                }
            }
        } catch (IOException e) {
            // On a failed lookup the error is only logged, and whatever was already collected,
            // possibly nothing, still goes through the city filter and is returned.
            Log.e("DB_ERROR", "couldn't get addresses with heurisitc");
        }

        return filterResultIfNeeded(result, isCityTokenPresent, isCityTokenCurrent);
    }

    /**
     * Отфильтровать результат поиска если нужно
     *
     * @param inputList            список адресов
     * @param isCityTokenPresent   присутствует ли среди токенов токен города
     * @param isCityTokenCurrent   является ли токен города активным городом
     * @return список адресов после фильтрации
     */
    protected List<SuggestItem> filterResultIfNeeded(List<SuggestItem> inputList,
                                                     boolean isCityTokenPresent,
                                                     boolean isCityTokenCurrent) {
        // Filtering runs when no city was typed or the typed city is the selected one. Typing a
        // different city skips it, so results from other cities remain. Items are removed in
        // place, so inputList must be modifiable.
        if (Customization.filterAddressesBySelectedCity() && (!isCityTokenPresent || isCityTokenCurrent)) {
            Iterator<SuggestItem> resultIterator = inputList.iterator();
            String currentCity = settingsProvider.getSelectedCity();
            while (resultIterator.hasNext()) {
                SuggestItem suggestItem = resultIterator.next();
                if (!StringUtils.equalsIgnoreCase(suggestItem.getCity(), currentCity)) {
                    resultIterator.remove();
                }
            }
        }
        return inputList;
    }

    private Set<String> getStreetPrefixes() {
        return new HashSet<>(Arrays.asList(mContext.getResources().getStringArray(R.array.ignoredWords)));
    }
}
