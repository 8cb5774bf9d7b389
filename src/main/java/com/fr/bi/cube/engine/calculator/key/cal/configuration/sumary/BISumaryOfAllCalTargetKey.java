/*
 * Base for the summary-over-all keys. It picks the group nodes a summary applies to and hands one
 * task per group to CubeEngineUtils.invokeAllCubeTasks, leaving the per-group work to subclasses
 * through createNodeDealWith. Both entry points first step down first children up to start_group
 * levels, stopping early at a leaf. They then create a task for that node and for each sibling
 * after it.
 */
package com.fr.bi.cube.engine.calculator.key.cal.configuration.sumary;

import com.fr.base.FRContext;
import com.fr.bi.cube.engine.calculator.key.TargetGettingKey;
import com.fr.bi.cube.engine.calculator.key.cal.configuration.BIConfiguratedCalculatorTargetKey;
import com.fr.bi.cube.engine.result.CrossNode;
import com.fr.bi.cube.engine.result.Node;
import com.fr.bi.cube.engine.util.CubeEngineUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public abstract class BISumaryOfAllCalTargetKey extends
		BIConfiguratedCalculatorTargetKey {

	private static final long serialVersionUID = -1673630319417282474L;

	public BISumaryOfAllCalTargetKey(String dimensionName, String calKey,
			Map dateSettings, int start_group) {
		super(dimensionName, calKey, dateSettings, start_group);
	}

	@Override
	public int hashCode() {
        // Mixes a fixed constant into the parent hash. Subclasses with equal parent state share
        // this hash, and equals tells them apart by class.
        int hash = 31 * super.hashCode() + 2110730326;
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!super.equals(o)) {
            return false;
        }
        // Requires the exact same class, so a sum key and an average key with the same dimension
        // and calculated key are not equal.
        if (this.getClass() != o.getClass()) {
            return false;
        }
        return true;
    }

    @Override
    public void calCalculateTarget(Node el) {
    	
    	// Without a calculated key there is nothing to summarize, so no tasks are created.
    	if (getCalKey() == null) {
			return;
		}
    	
        Node curr_el = null;
        Node f_curr = el;
        int i = 0;
        // With start_group 2 and a three-level tree, the groups are the nodes two levels below el.
        // With start_group 2 and a one-level tree, the descent stops at el's first child.
        while (i < start_group && f_curr.getFirstChild() != null) {
            f_curr = f_curr.getFirstChild();
            i++;
        }
        curr_el = f_curr;
        List<Callable> task = new ArrayList<Callable>();
        while (curr_el != null) {
            task.add(createNodeDealWith(curr_el));
            curr_el = curr_el.getSibling();
        }

        try {
			CubeEngineUtils.invokeAllCubeTasks(task);
		} catch (InterruptedException e) {
			// Logs the interruption and restores the thread's interrupt flag so that callers can
			// still see it.
			FRContext.getLogger().error(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
    }

    /**
     * Returns the task that summarizes one group node. It is called once per group, before any
     * task is run.
     */
    public abstract Callable createNodeDealWith(Node curr_el);

    @Override
    public void calCalculateTarget(CrossNode el, TargetGettingKey getter_key) {
    	
    	if (getCalKey() == null) {
			return;
		}
    	
        CrossNode curr_el = null;
        CrossNode f_curr = el;
        int i = 0;
        while (i < start_group && f_curr.getLeftFirstChild() != null) {
            f_curr = f_curr.getLeftFirstChild();
            i++;
        }
        curr_el = f_curr;
        List<Callable> task = new ArrayList<Callable>();
        while (curr_el != null) {
            task.add(createNodeDealWith(curr_el));
            curr_el = curr_el.getBottomSibling();
        }
        
        try {
			CubeEngineUtils.invokeAllCubeTasks(task);
		} catch (InterruptedException e) {
			// Logs the interruption and restores the interrupt flag, as the Node version does.
			FRContext.getLogger().error(e.getMessage(), e);
			Thread.currentThread().interrupt();
		}
    }

    public abstract Callable createNodeDealWith(CrossNode el);
    
}
