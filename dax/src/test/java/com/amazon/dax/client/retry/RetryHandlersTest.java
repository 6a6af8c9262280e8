/*
 * Tests the retry handlers: which exceptions BaseRetryHandler and WriteRetryHandler retry, how the
 * retry limit is counted and earlier failures kept, how the cluster handlers wait for cluster
 * recovery and when they back off instead, and how toAce and RetryUtils.toAse convert exceptions.
 * The noWait strategy returns a zero delay and records each context it gets in backoffs, so the
 * tests can count backoffs and read the retry count each one saw.
 */
package com.amazon.dax.client.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.amazon.dax.bits.dynamodb.DynamoNumerals;
import com.amazon.dax.client.cluster.Cluster;
import com.amazon.dax.client.exceptions.AmbiguousWriteFailureException;
import com.amazon.dax.client.exceptions.DaxServiceException;
import com.amazon.dax.client.exceptions.MalformedResultException;
import com.amazon.dax.client.exceptions.NoClusterEndpointsAvailableException;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.retry.v2.BackoffStrategy;
import com.amazonaws.retry.v2.RetryPolicyContext;
import com.amazonaws.services.dynamodbv2.model.InternalServerErrorException;
import com.amazonaws.services.dynamodbv2.model.LimitExceededException;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.TransactionInProgressException;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class RetryHandlersTest {

	private final List<RetryPolicyContext> backoffs = new ArrayList<>();
	private final BackoffStrategy noWait = ctx -> {
		backoffs.add(ctx);
		return 0;
	};

	/**
	 * Every exception gets the code sequence {1, 2}. The retryable and waitForRecovery flags are
	 * set by the last two arguments.
	 */
	private static DaxServiceException dax(String errorCode, int status, boolean retryable, boolean waitForRecovery) {
		return new DaxServiceException("dax error", "req-1", errorCode, status, new int[] { 1, 2 }, retryable, waitForRecovery);
	}

	private static AmazonServiceException status(int code) {
		AmazonServiceException e = new AmazonServiceException("status " + code);
		e.setStatusCode(code);
		return e;
	}

	/**
	 * Runs one failed attempt in the order the handler expects: beforeRequest, then onException,
	 * and then canRetry reports whether another attempt is allowed.
	 */
	private boolean retried(RetryHandler handler, AmazonClientException e) {
		handler.beforeRequest();
		handler.onException(e);
		return handler.canRetry();
	}

	@Test
	void whichExceptionsAreRetried() {
		String throttling = DynamoNumerals.ErrorCodes.THROTTLING_ERROR.mErrorCode;
		// A DAX exception is retried for the throttling error code, for status 503, or for its
		// retryable flag even with status 400. With none of these it is not retried, and a DAX
		// exception wrapped as the cause of an AmazonClientException is still recognised.
		assertTrue(retried(new BaseRetryHandler(noWait, 3), dax(throttling, 400, false, false)));
		assertTrue(retried(new BaseRetryHandler(noWait, 3), dax("Other", 503, false, false)));
		assertTrue(retried(new BaseRetryHandler(noWait, 3), dax("Other", 400, true, false)));
		assertFalse(retried(new BaseRetryHandler(noWait, 3), dax("Other", 400, false, false)));
		assertTrue(retried(new BaseRetryHandler(noWait, 3), new AmazonClientException("wrapped", dax(throttling, 400, false, false))));
		assertTrue(retried(new BaseRetryHandler(noWait, 3), new InternalServerErrorException("ise")));
		assertTrue(retried(new BaseRetryHandler(noWait, 3), new LimitExceededException("limit")));
		assertTrue(retried(new BaseRetryHandler(noWait, 3), new ProvisionedThroughputExceededException("pte")));
		// A plain service exception is judged by its status: 503 is retried and 400 is not.
		assertTrue(retried(new BaseRetryHandler(noWait, 3), status(503)));
		assertFalse(retried(new BaseRetryHandler(noWait, 3), status(400)));
		// a client-side error follows its own retryable flag; the write handler below refuses this one
		assertTrue(retried(new BaseRetryHandler(noWait, 3), new MalformedResultException("bad")));
	}

	@Test
	void writesAreNeverRetriedWhenAmbiguousAndAlwaysWhileATransactionIsInProgress() {
		// The write handler refuses a malformed result and an internal server error, both of which
		// the base handler retries, yet it still retries a transaction in progress and a
		// throughput error.
		assertFalse(retried(new WriteRetryHandler(noWait, 3), new MalformedResultException("partial")));
		assertFalse(retried(new WriteRetryHandler(noWait, 3), new InternalServerErrorException("maybe applied")));
		assertTrue(retried(new WriteRetryHandler(noWait, 3), new TransactionInProgressException("busy")));
		assertTrue(retried(new WriteRetryHandler(noWait, 3), new ProvisionedThroughputExceededException("pte")));
	}

	@Test
	void retriesAreCountedAgainstTheLimitAndEarlierFailuresKept() {
		// With a limit of 2, the first two failures may be retried and the third is refused. The
		// third becomes lastException, and the sum shows that both earlier failures are reachable
		// through its suppressed exceptions, directly or one nested in the other.
		BaseRetryHandler handler = new BaseRetryHandler(noWait, 2);
		InternalServerErrorException first = new InternalServerErrorException("first");
		assertTrue(retried(handler, first));
		handler.pauseBeforeRetry();
		assertTrue(retried(handler, new InternalServerErrorException("second")));
		handler.pauseBeforeRetry();
		InternalServerErrorException third = new InternalServerErrorException("third");
		assertFalse(retried(handler, third));
		assertSame(third, handler.lastException());
		assertEquals(2, third.getSuppressed().length + third.getSuppressed()[0].getSuppressed().length);
		// Each pauseBeforeRetry calls the backoff once, and the retry counts seen are 0 and then
		// 1.
		assertEquals(List.of(0, 1), List.of(backoffs.get(0).retriesAttempted(), backoffs.get(1).retriesAttempted()));
		// A negative limit allows no retry even for a retryable exception.
		assertFalse(retried(new BaseRetryHandler(noWait, -1), new InternalServerErrorException("none")));
	}

	@Test
	void clusterHandlersWaitForRecoveryInsteadOfBackingOff() {
		Cluster cluster = mock(Cluster.class);
		ClusterReadRetryHandler read = new ClusterReadRetryHandler(noWait, 3, cluster, 5, TimeUnit.SECONDS);
		// With no exception recorded, the pause still waits for recovery, using the leader session
		// 77 and the handler's 5-second timeout.
		read.setLeaderSessionId(77);
		read.beforeRequest();
		read.pauseBeforeRetry();
		verify(cluster).waitForRecovery(77, 5, TimeUnit.SECONDS);

		Cluster other = mock(Cluster.class);
		ClusterReadRetryHandler throttled = new ClusterReadRetryHandler(noWait, 3, other, 5, TimeUnit.SECONDS);
		throttled.beforeRequest();
		// After a throughput error the pause backs off instead, so the one recorded backoff comes
		// from here and no waitForRecovery call with session 0 is made.
		throttled.onException(new ProvisionedThroughputExceededException("slow down"));
		throttled.pauseBeforeRetry();
		verify(other, never()).waitForRecovery(0, 5, TimeUnit.SECONDS);
		assertEquals(1, backoffs.size());

		Cluster writes = mock(Cluster.class);
		ClusterWriteRetryHandler write = new ClusterWriteRetryHandler(noWait, 3, writes, 1, TimeUnit.SECONDS);
		write.setLeaderSessionId(5);
		write.beforeRequest();
		// A connection refused, wrapped in an AmazonClientException, makes the write handler wait
		// for recovery of leader session 5 for 1 second.
		write.onException(new AmazonClientException("no route", new ConnectException("refused")));
		write.pauseBeforeRetry();
		verify(writes).waitForRecovery(5, 1, TimeUnit.SECONDS);

		Cluster recovering = mock(Cluster.class);
		ClusterReadRetryHandler daxSays = new ClusterReadRetryHandler(noWait, 3, recovering, 2, TimeUnit.SECONDS);
		daxSays.beforeRequest();
		// The waitForRecovery flag on a DAX exception makes the read handler wait, with session 0
		// because none was set.
		daxSays.onException(dax("Other", 400, true, true));
		daxSays.pauseBeforeRetry();
		verify(recovering).waitForRecovery(0, 2, TimeUnit.SECONDS);
	}

	@Test
	void toAceWrapsWhatItIsGiven() {
		ClusterReadRetryHandler read = new ClusterReadRetryHandler(noWait, 1, mock(Cluster.class), 1, TimeUnit.SECONDS);
		IOException io = new IOException("socket closed");
		// An IOException is wrapped with a message prefix, null becomes
		// NoClusterEndpointsAvailableException, and an AmazonClientException is returned
		// unchanged. The write handler instead turns a malformed result into
		// AmbiguousWriteFailureException.
		AmazonClientException wrapped = read.toAce(io);
		assertSame(io, wrapped.getCause());
		assertEquals("Unable to call cluster endpoint: socket closed", wrapped.getMessage());
		assertInstanceOf(NoClusterEndpointsAvailableException.class, read.toAce(null));
		AmazonClientException ace = new AmazonClientException("as is");
		assertSame(ace, read.toAce(ace));

		ClusterWriteRetryHandler write = new ClusterWriteRetryHandler(noWait, 1, mock(Cluster.class), 1, TimeUnit.SECONDS);
		assertInstanceOf(AmbiguousWriteFailureException.class, write.toAce(new MalformedResultException("partial")));
	}

	@Test
	void toAseGivesTheBackoffAServiceException() {
		DaxServiceException dse = dax("Throttling", 400, false, false);
		// toAse finds a DaxServiceException either itself or as a cause. The limit and throughput
		// exceptions get the DynamoNumerals error codes, a plain service exception is returned as
		// is, and a client exception with no service exception gives null.
		assertSame(dse, RetryUtils.toAse(dse));
		assertSame(dse, RetryUtils.toAse(new AmazonClientException("wrapped", dse)));
		assertEquals(DynamoNumerals.ErrorCodes.LIMIT_EXCEEDED_ERROR.mErrorCode,
				RetryUtils.toAse(new LimitExceededException("limit")).getErrorCode());
		assertEquals(DynamoNumerals.ErrorCodes.PROVISIONED_THROUGHPUT_ERROR.mErrorCode,
				RetryUtils.toAse(new ProvisionedThroughputExceededException("pte")).getErrorCode());
		AmazonServiceException ase = status(500);
		assertSame(ase, RetryUtils.toAse(ase));
		assertNull(RetryUtils.toAse(new AmazonClientException("client side")));
	}
}
