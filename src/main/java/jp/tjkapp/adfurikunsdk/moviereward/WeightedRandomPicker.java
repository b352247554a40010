/*
 * Draws items at random with a chance proportional to their weight, without putting them back. add
 * appends an item and raises the total weight, and pickRandom removes the chosen item and lowers
 * the total by its weight.
 */
package jp.tjkapp.adfurikunsdk.moviereward;

import java.util.ArrayList;
import java.util.Random;

public class WeightedRandomPicker {

    private Random random;
    private ArrayList<WeightedItem> items;
    private int totalWeight;

    class WeightedItem {
        private String name = "";
        private int weight = 0;
        private Object value = null;
        public WeightedItem(String name, int weight, Object value) {
            this.name = name;
            this.weight = weight;
            this.value = value;
        }
        public Object getValue() {
            return value;
        }
    }

    public WeightedRandomPicker() {
        random = new Random();
        items = new ArrayList<WeightedItem>();
        totalWeight = 0;
    }

    public WeightedItem pickRandom() {
        // The target falls in 1..totalWeight. For weights 3 and 1 (total 4), targets 1-3 pick the
        // first item and 4 picks the second. Items of weight 0 are never picked. An empty picker
        // (total 0) makes nextInt throw.
        int target = random.nextInt(totalWeight) + 1;
        int cumulative = 0;
        for(WeightedItem item : items) {
            if(target > cumulative && target <= cumulative + item.weight) {
                this.totalWeight -= item.weight;
                // Returning right after the removal keeps the for-each loop from going on over the
                // changed list.
                items.remove(item);
                return item;
            }
            cumulative += item.weight;
        }
        return null;
    }

    public void add(String name, int weight, Object value) {
        this.items.add(new WeightedItem(name, weight, value));
        this.totalWeight += weight;
    }
}
