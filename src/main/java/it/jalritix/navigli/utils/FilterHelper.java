/*
 * Returns one page of content ids that match a text query and a filter, reading each
 * ContentEntity's JSON as a PathEntity. The most-voted filter collects every match, sorts by votes
 * and then slices out the page. Every other filter streams through the entities, skips matches
 * belonging to earlier pages, and stops at a full page or when the cancel delegate reports
 * cancellation.
 */
package it.jalritix.navigli.utils;

import it.jalritix.navigli.entities.ContentEntity;
import it.jalritix.navigli.entities.PathEntity;
import it.jalritix.navigli.enums.Filter;
import it.jalritix.navigli.services.UserProfileService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilterHelper {

	/**
	 * Used as itemPerPage it lets one page hold every match; only page 0 works with it, since page
	 * * itemPerPage overflows int beyond that.
	 */
	public static final int NO_LIMIT = Integer.MAX_VALUE;

	UserProfileService profile = UserProfileService.getInstance();

	public List<Long> search(FilterDelegate cancelToken, Filter filter, String query, int itemPerPage, int page, Iterable<ContentEntity> iterator) {
		// A null query becomes empty, and an empty string is contained in every title and
		// description.
		query = (query==null) ? "" : query;
		if(filter==Filter.PathsMostVoted){
			return handleMostVotedFilter(cancelToken, query, filter, itemPerPage, page, iterator);
		}else{
			return handleCommonFilters(cancelToken, query, filter, itemPerPage, page, iterator);
		}
	}

	private ArrayList<Long> handleMostVotedFilter(FilterDelegate cancelToken, String query, Filter filter, int itemPerPage, int page,
			Iterable<ContentEntity> iterator) {
		List<PathEntity> paths = new ArrayList<PathEntity>();
		for (ContentEntity content : iterator) {
			PathEntity path = new PathEntity(content.getJson());
			// Case-sensitive substring match on title or description, as in handleCommonFilters.
			if (path.getTitle().contains(query) || path.getDescription().contains(query)) {
				paths.add(path);
			}
		}
		// A page starting at or beyond the match count returns empty without sorting; with 25
		// matches and 10 per page, page 2 covers indexes 20 to 25 and page 3 is empty.
		if(page*itemPerPage < paths.size())
		{
			Collections.sort(paths, new Comparator<PathEntity>() {
				@Override
				public int compare(PathEntity lhs, PathEntity rhs) {
					// Sorts in descending order of votes.
					return rhs.getVotes() - lhs.getVotes();
				}
			});

			int fromIndex = page * itemPerPage;
			int toIndex = Math.min(paths.size(), page*itemPerPage + itemPerPage);
			paths = paths.subList(fromIndex, toIndex);

			ArrayList<Long> result = new ArrayList<Long>();
			for (PathEntity path : paths) {
				result.add(path.getId());
			}
			return result;
		} else
			return new ArrayList<Long>();
	}

	private ArrayList<Long> handleCommonFilters(FilterDelegate cancelToken, String query, Filter filter, int itemPerPage, int page,
			Iterable<ContentEntity> iterator) {
		ArrayList<Long> result = new ArrayList<Long>();
		// currentIndex counts skipped matches, not entities; page 1 with 10 per page skips the
		// first 10 matches and collects the next 10.
		int startIndex = page * itemPerPage;
		int currentIndex = 0;
		for (ContentEntity content : iterator) {
			// A cancel returns the ids gathered so far rather than an empty list.
			if (cancelToken.isCancelled())
			{ break;
			}
			// Checked before the next entity is parsed, so no JSON is read once the page is full.
			if (result.size() >= itemPerPage)
			{
				break;
			}
			PathEntity path = new PathEntity(content.getJson());
			if (isFilterOut(filter, path)){
				continue;
			}
			if (!path.getTitle().contains(query) && !path.getDescription().contains(query) )
			{ continue;
			}
			// skip the matches that belong to earlier pages
			if (currentIndex < startIndex){
				currentIndex++;
				continue;
			}
			result.add(path.getId());
		}
		return result;
	}

	private boolean isFilterOut(Filter filter, PathEntity path) {
		boolean filtred = false;
		// Filter.None keeps every path, while a filter that falls in none of the groups below
		// drops every path.
		if(filter != Filter.None) {
			if (Utils.equalsAny(filter, Filter.getNavigliFilters())) {
				if(!Utils.equalsAny(filter.getFilterString(), path.getNavigliArray())){
					filtred = true;
				}
			} else if (Utils.equalsAny(filter, Filter.getPathsFilters())) {
				if(!filter.getFilterString().equals(path.getPathType())){
					filtred = true;
				}
			} else if (filter == Filter.PathsMine) {
				// With no logged-in user, PathsMine drops every path.
				Long user = profile.getLoggedInUserId();
				if(user==null) {
					filtred = true;
				} else {
					if (!user.equals(path.getAuthor().getId())) {							
						filtred = true;
					}
				}

			} else if (filter == Filter.PathsFavourites) {
				if (!path.isFavourite()) {						
					filtred = true;
				}
			} else {
				filtred = true;
			}
		}
		return filtred;
	}
	
	public static interface FilterDelegate {
		boolean isCancelled();
	}
}
