/*
 * Measures latency to a list of test machines and ranks their datacenters by average latency.
 * startMonitoring registers a connectivity receiver and runs a check. Each check runs
 * CheckConnectivityTask off the main thread, which reloads the machine list from the API client
 * when it is absent or stale and then starts one native latency test per machine.
 * onLatencyTestComplete collects the results and, once enough are in, publishes bestDatacenters,
 * minimumLatency and isConnectable. isChecking keeps runs from overlapping, and each run's native
 * testers are destroyed afterwards on the main looper.
 */
package com.belriza.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belriza.api.model.TestMachinesResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConnectionMonitor {
    private static final String TAG = ConnectionMonitor.class.getSimpleName();

    /**
     * Milliseconds; before this much time has passed a run needs every result, after it half of
     * them are enough.
     */
    private static final int MIN_TEST_TIME = 250;
    /**
     * Datacenters whose average latency is above this are left out of the ranking.
     */
    private static final int MAX_ALLOWED_LATENCY = 200;
    /**
     * Ten minutes in milliseconds, the lifetime of a fetched machine list.
     */
    private static final int TEST_MACHINES_CACHE_TIME = 10 * 60 * 1000;

    private List<TestMachinesResponse.TestMachine> testMachines;
    private long testMachinesFetchTime;

    /**
     * Only a connectivity broadcast with a connected active network starts checks; a disconnect
     * just clears isConnectable.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                Log.i(TAG, "Network changed, connectable");
                // Removing first means repeated broadcasts leave at most one delayed check
                // pending.
                handler.removeCallbacks(checkConnectivityRunnable);
                handler.postDelayed(checkConnectivityRunnable, 100);
                // Together with the delayed post this starts two checks; startLatencyTest skips
                // the later one while the earlier run still waits for results.
                checkConnectivity();
            } else {
                Log.i(TAG, "Network disconnected");
                isConnectable = false;
            }
        }
    };
    private Runnable checkConnectivityRunnable = new Runnable() {
        @Override
        public void run() {
            checkConnectivity();
        }
    };

    private List<String> bestDatacenters = new ArrayList<String>();
    private int minimumLatency;

    private boolean isChecking = false;
    private boolean isConnectable = false;

    private long startTime;
    private int numTestsCompleted;
    private int numTestsTotal;

    /**
     * Holds the ids returned by native_cm_latency_test for the current run; all access
     * synchronizes on the list itself.
     */
    private List<Integer> latencyTesters = new ArrayList<Integer>();

    private Handler handler = new Handler(Looper.getMainLooper());

    private boolean firstOnline = true;

    public ConnectionMonitor() {
    }

    public void startMonitoring(Context context) {
        context.registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkConnectivity();
    }

    public void stopMonitoring() {
        // no op
    }

    public boolean isConnectable() {
        return this.isConnectable;
    }

    public List<String> getBestDatacenters() {
        return bestDatacenters;
    }

    public int getMinimumLatency() {
        return minimumLatency;
    }

    protected void checkConnectivity() {
        new CheckConnectivityTask().execute();
    }

    private class CheckConnectivityTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Refetches when nothing is cached or the list is older than the cache time, e.g. a
            // check 600001 ms after the last fetch.
            if (testMachines == null || (System.currentTimeMillis() - testMachinesFetchTime) > TEST_MACHINES_CACHE_TIME) {
                TestMachinesResponse response = null;
                try {
                    response = VoxelSDK.getApiClient().getTestMachines();
                } catch (IOException e) {
                    // A failed fetch leaves the cached list, its fetch time and isConnectable as
                    // they were.
                    return null;
                }

                List<TestMachinesResponse.TestMachine> fetchedMachines = response.getTestMachines();
                // Stamped before the empty check, so an empty response still counts as a fresh
                // fetch.
                testMachinesFetchTime = System.currentTimeMillis();

                if (fetchedMachines == null || fetchedMachines.size() == 0) {
                    isConnectable = false;
                    isChecking = false;
                    return null;
                }

                testMachines = fetchedMachines;

            }

            if (testMachines == null) {
                return null;
            }

            startLatencyTest();

            return null;
        }
    }

    private void startLatencyTest() {
        // Prevents a second run from resetting the counters while one is in progress.
        if (isChecking || testMachines == null) return;

        isChecking = true;
        startTime = System.currentTimeMillis();
        numTestsCompleted = 0;
        numTestsTotal = testMachines.size();

        // kick off the latency tests
        synchronized (latencyTesters) {
            latencyTesters.clear();
            for (TestMachinesResponse.TestMachine testMachine : testMachines) {
                int id = native_cm_latency_test(testMachine.getDatacenter(), testMachine.getHost(), testMachine.getPort());
                latencyTesters.add(id);
            }
        }
    }

    public void onLatencyTestComplete(String datacenter, String host, int latency) {
        // Results that arrive after a run has finished are ignored.
        if (!isChecking) return;

        TestMachinesResponse.TestMachine testMachine = null;
        // Results are matched by host only; the datacenter argument is used just in the log.
        for (TestMachinesResponse.TestMachine curTestMachine : testMachines) {
            if (curTestMachine.getHost().equals(host)) {
                testMachine = curTestMachine;
                break;
            }
        }

        if (testMachine == null) {
            Log.e(TAG, "Could not find machine for host: " + host + ", dc: " + datacenter);
            return;
        }

        numTestsCompleted++;

        testMachine.setLatency(latency);

        // Example with 5 machines: 5 / 2 = 2, so a second result at 120 ms still returns, since
        // under 250 ms all 5 are needed, while a third result at 300 ms ends the run.
        if (numTestsCompleted < (numTestsTotal / 2)) {
            return;
        }
        if (System.currentTimeMillis() - startTime < MIN_TEST_TIME) {
            if (numTestsCompleted < numTestsTotal) {
                return;
            }
        }

        Set<String> datacenters = new HashSet<String>();
        int minimumLatency = Integer.MAX_VALUE;

        // we are done
        isChecking = false;

        for (TestMachinesResponse.TestMachine curTestMachine : testMachines) {
            datacenters.add(curTestMachine.getDatacenter());
        }

        List<String> uniqueDatacenters = new ArrayList<String>(datacenters);

        // Parallel arrays indexed by each datacenter's position in uniqueDatacenters.
        int[] dcLatencySums = new int[uniqueDatacenters.size()];
        int[] dcLatencyCounts = new int[uniqueDatacenters.size()];

        for (TestMachinesResponse.TestMachine curTestMachine : testMachines) {
            // Machines that haven't reported in this run still contribute the latency last set on
            // them.
            if (curTestMachine.getLatency() == 0) {
                // skip failures
                continue;
            }

            int dcIndex = uniqueDatacenters.indexOf(curTestMachine.getDatacenter());
            dcLatencySums[dcIndex] += curTestMachine.getLatency();
            dcLatencyCounts[dcIndex]++;
            // The minimum is over single machines, not averages, and stays Integer.MAX_VALUE if
            // every latency is 0.
            if (curTestMachine.getLatency() < minimumLatency) {
                minimumLatency = curTestMachine.getLatency();
            }
        }

        // calculate the best datacenters
        List<LatencyEntry> latencyEntries = new ArrayList<LatencyEntry>();
        for (int i = 0; i < uniqueDatacenters.size(); ++i) {
            if (dcLatencyCounts[i] == 0 || dcLatencySums[i] == 0) continue;
            // Integer division, e.g. 130 and 95 give 225 / 2 = 112, which is kept because it is at
            // most 200.
            int averageLatency = dcLatencySums[i] / dcLatencyCounts[i];
            if (averageLatency <= MAX_ALLOWED_LATENCY) {
                LatencyEntry latencyEntry = new LatencyEntry();
                latencyEntry.datacenter = uniqueDatacenters.get(i);
                latencyEntry.latency = averageLatency;
                latencyEntries.add(latencyEntry);
            }
        }

        // Ascending by average latency, with ties ordered by datacenter name.
        Collections.sort(latencyEntries);

        // A new list, so a reader of the previous one never sees it change.
        List<String> best = new ArrayList<String>();
        for (LatencyEntry latencyEntry : latencyEntries) {
            best.add(latencyEntry.datacenter);
        }
        bestDatacenters = best;

        // Assigned to the field only here, so readers see the previous run's value until a run
        // completes.
        this.minimumLatency = minimumLatency;

        Log.v(TAG, "preferred datacenters: " + bestDatacenters);

        // True only when at least one datacenter averaged within the allowed latency.
        isConnectable = !bestDatacenters.isEmpty();

        if (!isConnectable) {
            // Zeroing the fetch time makes the next check refetch the machine list.
            testMachinesFetchTime = 0L;
        }

        if (firstOnline) {
            // Happens after the first completed run even when no datacenter qualified.
            VoxelSDK.getAdManager().fetch();
        }
        firstOnline = false;

        // This run's native testers are destroyed on the main looper, under the same lock that
        // startLatencyTest uses to fill the list; a run started meanwhile keeps its own.
        final List<Integer> finishedTesters;
        synchronized (latencyTesters) {
            finishedTesters = new ArrayList<Integer>(latencyTesters);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (latencyTesters) {
                    for (int id : finishedTesters) {
                        native_cm_latency_destroy(id);
                    }
                    latencyTesters.removeAll(finishedTesters);
                }
            }
        });
    }

    /**
     * Starts a native latency test and returns an id that must later be passed to
     * native_cm_latency_destroy.
     */
    private native int native_cm_latency_test(String datacenter, String host, int port);
    private native void native_cm_latency_destroy(int id);

    /**
     * Ordering used to rank datacenters, lowest latency first.
     */
    static class LatencyEntry implements Comparable<LatencyEntry> {
        int latency;
        String datacenter;

        @Override
        public int compareTo(LatencyEntry another) {
            if (this.latency == another.latency) {
                // Equal latencies fall back to the datacenter name so the order is deterministic.
                return this.datacenter.compareTo(another.datacenter);
            }
            if (this.latency < another.latency) {
                return -1;
            }
            return 1;
        }
    }
}
