/*
 * Discovers the cluster's endpoints from seed hosts and hands changed endpoint sets to the
 * Cluster. autoconf checks the seeds and builds an AutoconfSource. Each refresh pulls from the
 * seeds, resolves every seed host to its addresses and asks one address at a time through a
 * short-lived client. The first non-empty endpoint list wins. checkConfig passes it to
 * Cluster.update only when it differs from the set last applied, and it remembers that set between
 * refreshes.
 */
package com.amazon.dax.client.cluster;

import com.amazon.dax.bits.disco.ServiceEndpoint;
import com.amazon.dax.client.HostPort;
import com.amazon.dax.client.dynamodbv2.AmazonDaxClient;
import com.amazonaws.AmazonClientException;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class Source implements Closeable
{
    private static final Log LOG = LogFactory.getLog(Source.class);

    public abstract void refresh() throws IOException;

    /**
     * A null or empty seed list is rejected here, so pull always has at least one host to try.
     */
    public static Source autoconf(Cluster c, HostPort... seeds)
    {
        if (seeds == null || seeds.length == 0)
        {
            throw new IllegalArgumentException("no configuration seed hosts provided");
        }
        return new AutoconfSource(c, seeds);
    }

    private static class AutoconfSource extends Source
    {
        private final Cluster mCluster;

        private final HostPort[] mSeeds;

        /**
         * Stays null until the first update succeeds, so the first refresh always calls
         * Cluster.update.
         */
        private Set<ServiceEndpoint> mServices;

        AutoconfSource(Cluster c, HostPort... seeds)
        {
            mCluster = c;
            // Cloned so later changes to the caller's array do not alter the seeds used on
            // refresh.
            mSeeds = seeds.clone();
        }

        @Override
        public void refresh() throws IOException
        {
            update();
        }

        @Override
        public void close()
        {
        }

        private void update() throws IOException
        {
            List<ServiceEndpoint> newCfg = pull(mSeeds);
            checkConfig(newCfg);
        }

        private void checkConfig(List<ServiceEndpoint> newCfg) throws IOException
        {
            // Cluster.update is called only when the endpoint set differs from the last one
            // applied, so an identical refresh is a no-op. The set counts as applied only once
            // update returns, so a failed update is tried again on the next refresh.
            Set<ServiceEndpoint> existing = mServices;
            // The set ignores order and duplicates, so [a, b, a] and [b, a] compare equal and
            // cause no update.
            Set<ServiceEndpoint> latest = new HashSet<>(newCfg);
            if (existing != null && existing.equals(latest))
            {
                return;
            }
            mCluster.update(latest);
            mServices = latest;
        }

        private List<ServiceEndpoint> pull(HostPort[] dests) throws IOException
        {
            // The first failure becomes the primary exception and later ones are attached to it as
            // suppressed, so the final error carries every attempt.
            Exception e = null;
            for (HostPort dest : dests)
            {
                InetAddress[] addrs;
                try
                {
                    addrs = InetAddress.getAllByName(dest.host());
                }
                catch (UnknownHostException ue)
                {
                    if (e == null)
                    {
                        e = ue;
                    }
                    else
                    {
                        e.addSuppressed(ue);
                    }
                    // An unresolvable seed is recorded and skipped, and the next seed is tried.
                    continue;
                }
                // Shuffle
                if (addrs.length > 1)
                {
                    // A Fisher-Yates shuffle, so successive refreshes start at different addresses
                    // of a host that resolves to several.
                    for (int j = addrs.length - 1; j > 0; j--)
                    {
                        int k = ThreadLocalRandom.current().nextInt(j + 1);
                        InetAddress tmp = addrs[k];
                        addrs[k] = addrs[j];
                        addrs[j] = tmp;
                    }
                }
                for (InetAddress ia : addrs)
                {
                    try
                    {
                        List<ServiceEndpoint> newCfg = pullFrom(ia, dest.port());
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug("found endpoint configuration " + newCfg + " from " + ia + ":" + dest.port());
                        }
                        // An empty or null answer counts as no answer: the next address is tried
                        // and no error is recorded.
                        if (newCfg == null || newCfg.isEmpty())
                        {
                            continue;
                        }
                        return newCfg;
                    }
                    catch (IOException ie)
                    {
                        if (e == null)
                        {
                            e = ie;
                        }
                        else
                        {
                            e.addSuppressed(ie);
                        }
                    }
                    catch (AmazonClientException t)
                    {
                        if (e == null)
                        {
                            e = t;
                        }
                        else
                        {
                            e.addSuppressed(t);
                        }
                    }
                }
            }
            // Reached when every address of every seed failed or returned nothing. If all of them
            // returned empty lists, no cause is attached.
            IOException ie = new IOException("failed to configure cluster endpoints from hosts: " + Arrays.toString(dests));
            if (e != null)
            {
                ie.initCause(e);
            }
            throw ie;
        }

        private List<ServiceEndpoint> pullFrom(InetAddress addr, int port) throws IOException
        {
            // A separate client is created per address, and the finally block shuts it down on
            // every path.
            AmazonDaxClient client = mCluster.newClient(addr, port);
            try
            {
                return client.endpoints();
            }
            catch (AmazonClientException e)
            {
                // An IOException wrapped by the client is rethrown as itself, so callers see the
                // declared IOException type.
                if (e.getCause() instanceof IOException)
                {
                    throw (IOException)e.getCause();
                }
                throw e;
            }
            finally
            {
                try
                {
                    client.shutdown();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
