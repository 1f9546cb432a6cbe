/*
 * Pairs each filter constant with the string it carries: None, five waterway locations, three
 * browse modes and four path categories, plus two helpers returning fixed groups of them.
 */
package it.jalritix.navigli.enums;

public enum Filter {

    // # locations
    None("none"),

    NaviglioGrande("NaviglioGrande"),
            NaviglioMartesana("NaviglioMartesana"),
            NaviglioPavese("naviglio-pavese"),
            NaviglioBereguardo("NaviglioBereguardo"),
            NaviglioPaderno("NaviglioPaderno"),

    // # browse
    PathsMine("mine"),
            PathsFavourites("favourites"),
            PathsMostVoted("mostVoted"),

    // # categories
    PathsLeonardo("percorsi-di-leonardo"),
            PathsWalk("a-piedi"),
            PathsBoat("in-barca"),
            PathsBike("in-bici");

    /**
     * The strings follow no single pattern, some camel case and some hyphenated lower case, so
     * read them through getFilterString rather than deriving them from constant names.
     */
    private String filterString;

    private Filter(String string) {
        this.filterString = string;
    }

    public String getFilterString() {
        return filterString;
    }

    /**
     * Builds a new array on each call, in alphabetical rather than declaration order, without
     * None.
     */
    public static Filter[] getNavigliFilters() {
        return new Filter[]{
                Filter.NaviglioBereguardo,
                Filter.NaviglioGrande,
                Filter.NaviglioMartesana,
                Filter.NaviglioPaderno,
                Filter.NaviglioPavese};
    }

    /**
     * Only the four category filters; None and the mine, favourites and mostVoted filters are left
     * out.
     */
    public static Filter[] getPathsFilters() {
        return new Filter[]{
                Filter.PathsBike,
                Filter.PathsBoat,
                Filter.PathsLeonardo,
                Filter.PathsWalk};
    }
}
