package com.mivorio.dev315366.app311103;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns ranked component scores into weights on the resolved activities, then sorts the intent
 * list by them.
 */
final class ActivityRankingCallback
	implements ListsCallback
{
	ActivityRankingCallback(RankingHost host)
	{
		fRanker = host;
		fWeightMap = new HashMap<String, ResolveInfoWeight>();
	}
	
	@Override
	public void readyLists(List<ResolveInfoWeight> intentList,
		List<ScoredTarget> rankedComponents)
	{
		// Reset our weights
		final Map<String, ResolveInfoWeight> weightMap =
				fWeightMap;
		weightMap.clear();
		
		// Reset all of our resolved weights
		int intentCount = intentList.size();
		for (int i = 0; i < intentCount; ++i) {
			ResolveInfoWeight item = intentList.get(i);
			item.weight = 0.0f;
			// Entries are keyed by package name, so with two entries for one package only the last
			// is weighted and the other stays at 0.
			weightMap.put(
					item.resolveInfo.activityInfo.packageName,
					item);
		}
		
		int componentCount = rankedComponents.size();
		float weight = 1.0f;
		
		// The loop walks from the last ranked component back. Each match adds score times a factor
		// that starts at 1 and shrinks 5% per match, so scores 2 and 2 add 2.0 and then 1.9.
		// Unmatched components leave the factor as it is.
		for (int i = componentCount - 1; i >= 0; --i) {
			ScoredTarget st = rankedComponents.get(i);
			
			ResolveInfoWeight item =
					weightMap.get(
							st.component.getPackageName());
			
			if (item != null) {
				
				item.weight += weight * st.score;
				weight *= 0.95f;
			}
		}
		
		// Re-sort the list by their ranking
		Collections.sort(intentList);
	}
	
	final RankingHost fRanker;
	private final Map<String, ResolveInfoWeight> fWeightMap;
}
