/*
 * Pairs a value with a float weight and orders larger weights first, the order pickWeighted relies
 * on after sorting.
 */
package ai;

public class WeightedChoice implements Comparable {
	public final float weight;
	public final Object value;

	public WeightedChoice(Object value, float weight){
		this.value = value;
		this.weight = weight;
	}

	/**
	 * Uses the sign of other − this: 0.7 against 0.2 gives −1, so 0.7 sorts first. Equal weights
	 * and NaN compare as 0.
	 */
	public int compareTo(Object obj) {
		WeightedChoice other = (WeightedChoice)obj;
		float delta = other.weight - weight;
		return (int) Math.signum(delta);
	}

	@Override
	public String toString(){
		StringBuilder result = new StringBuilder();
		result.append(value.toString());
		result.append('=');
		result.append(weight);
		return result.toString();
	}
}
