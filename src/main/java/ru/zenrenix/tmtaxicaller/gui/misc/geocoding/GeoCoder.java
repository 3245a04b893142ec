package ru.zenrenix.tmtaxicaller.gui.misc.geocoding;

import java.util.List;

import ru.zenrenix.tmtaxicaller.domain.SuggestItem;

/**
 * All implementations here return synchronously, blocking the caller until results arrive.
 */
public interface GeoCoder {

    /**
     * Выполняет геокодирование полученной строки
     *
     * @param inputString Входная строка
     * @return Результат поиска
     */
    public List<SuggestItem> geoCode(String inputString);
}
