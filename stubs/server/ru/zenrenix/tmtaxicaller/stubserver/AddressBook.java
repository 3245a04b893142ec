// Stand-in data for the taxi dispatch server and the outside geocoders (not the real ones): the
// address book of world.json (cities, streets with numbered houses, points of interest) and its searches.
package ru.zenrenix.tmtaxicaller.stubserver;

import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.list;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.num;
import static ru.zenrenix.tmtaxicaller.stubserver.StubServers.str;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AddressBook {

    /** A street (kind "street"), a house ("house"), a city ("locality") or a point of interest (name set, kind as in world.json). */
    public static final class Place {
        public final String kind, city, street, house, name;
        public final double lat, lon;

        Place(String kind, String city, String street, String house, String name, double lat, double lon) {
            this.kind = kind; this.city = city; this.street = street; this.house = house; this.name = name;
            this.lat = lat; this.lon = lon;
        }

        public boolean isPoint() { return name != null; }

        /** "проспект Ленина, 12", "проспект Ленина", a point's name or the city. */
        public String title() {
            return name != null ? name : street == null ? city : house == null ? street : street + ", " + house;
        }
    }

    public final List<Map<String, Object>> cities;
    final List<Place> streets = new ArrayList<>(), houses = new ArrayList<>(), points = new ArrayList<>();

    AddressBook(Map<String, Object> world) {
        cities = list(world, "cities");
        for (Map<String, Object> s : list(world, "streets")) {
            List<?> a = (List<?>) s.get("from"), b = (List<?>) s.get("to");
            double a0 = ((Number) a.get(0)).doubleValue(), a1 = ((Number) a.get(1)).doubleValue();
            double b0 = ((Number) b.get(0)).doubleValue(), b1 = ((Number) b.get(1)).doubleValue();
            int n = (int) num(s, "houses");
            streets.add(new Place("street", str(s, "city"), str(s, "name"), null, null, (a0 + b0) / 2, (a1 + b1) / 2));
            for (int i = 1; i <= n; i++) {
                double t = n == 1 ? 0 : (i - 1.0) / (n - 1);
                houses.add(new Place("house", str(s, "city"), str(s, "name"), String.valueOf(i), null,
                        a0 + (b0 - a0) * t, a1 + (b1 - a1) * t));
            }
        }
        for (Map<String, Object> p : list(world, "points")) {
            points.add(new Place(str(p, "kind"), str(p, "city"), str(p, "street"), str(p, "house"), str(p, "name"),
                    num(p, "lat"), num(p, "lon")));
        }
    }

    /** Great-circle distance in metres. */
    public static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    public Map<String, Object> city(String name) {
        for (Map<String, Object> c : cities) if (str(c, "name").equalsIgnoreCase(name)) return c;
        return null;
    }

    public Map<String, Object> cityAt(double lat, double lon) {
        for (Map<String, Object> c : cities) {
            if (lat >= num(c, "min_lat") && lat <= num(c, "max_lat") && lon >= num(c, "min_lon") && lon <= num(c, "max_lon")) return c;
        }
        return null;
    }

    public Place locality(Map<String, Object> c) {
        return new Place("locality", str(c, "name"), null, null, null, num(c, "lat"), num(c, "lon"));
    }

    private static boolean hasAll(String text, List<String> words) {
        if (text == null) return false;
        String t = text.toLowerCase(Locale.ROOT);
        for (String w : words) if (!t.contains(w)) return false;
        return true;
    }

    private static List<String> words(String text, String separators) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split(separators)) if (w.length() > 1 || !w.isEmpty() && Character.isDigit(w.charAt(0))) out.add(w);
        return out;
    }

    private static boolean inCity(Place p, String city) {
        return city == null || city.isEmpty() || p.city.equalsIgnoreCase(city);
    }

    /**
     * get_addresses_like: streets and points whose name holds every word of street (words split on
     * '%' and spaces); houses of the streets so named whose number starts with house.
     */
    public List<Place> like(String street, String house, String city, boolean getStreets, boolean getPoints,
            boolean getHouses, int max) {
        List<String> w = words(street == null ? "" : street, "[%\\s]+");
        List<Place> out = new ArrayList<>();
        if (w.isEmpty()) return out;
        if (getStreets) for (Place p : streets) if (inCity(p, city) && hasAll(p.street, w)) out.add(p);
        if (getPoints) for (Place p : points) if (inCity(p, city) && hasAll(p.name, w)) out.add(p);
        if (getHouses) {
            for (Place p : houses) {
                if (inCity(p, city) && (p.street.equalsIgnoreCase(street) || hasAll(p.street, w))
                        && (house == null || p.house.startsWith(house))) out.add(p);
            }
        }
        return out.subList(0, Math.min(out.size(), max > 0 ? max : 20));
    }

    /** Houses and (when withPoints) points within radius metres, nearest first. */
    public List<Place> near(double lat, double lon, double radius, int max, boolean withPoints) {
        List<Place> out = new ArrayList<>();
        for (Place p : houses) if (meters(lat, lon, p.lat, p.lon) <= radius) out.add(p);
        if (withPoints) for (Place p : points) if (meters(lat, lon, p.lat, p.lon) <= radius) out.add(p);
        out.sort(Comparator.comparingDouble(p -> meters(lat, lon, p.lat, p.lon)));
        return out.subList(0, Math.min(out.size(), max > 0 ? max : 20));
    }

    /**
     * Free text as typed ("Тула, пр. Ленина 12", "кремль"): a city name limits the search, a word
     * starting with a digit is the house; every other word must be in the street or point name.
     * Only a city gives the city itself.
     */
    public List<Place> search(String text, int max) {
        String city = null, house = null;
        List<String> w = new ArrayList<>();
        for (String t : words(text, "[\\s,.]+")) {
            if (city(t) != null) city = str(city(t), "name");
            else if (Character.isDigit(t.charAt(0))) house = t.replaceAll("\\D.*", "");
            else if (!t.equals("россия")) w.add(t);
        }
        List<Place> out = new ArrayList<>();
        if (w.isEmpty()) {
            if (city != null && house == null) out.add(locality(city(city)));
            return out;
        }
        for (Place s : streets) {
            if (!inCity(s, city) || !hasAll(s.street, w)) continue;
            if (house == null) out.add(s);
            else for (Place h : houses) if (h.city.equals(s.city) && h.street.equals(s.street) && h.house.equals(house)) out.add(h);
        }
        for (Place p : points) if (inCity(p, city) && hasAll(p.name, w)) out.add(p);
        return out.subList(0, Math.min(out.size(), max > 0 ? max : 10));
    }
}
