/*
 * Stand-in for the card printer driver's Windows DLL, dxp01sdk_IBidiSpl_interop.dll; not the vendor's code.
 * One emulated printer in memory answers each call of XpsDriverInteropLib on Linux:
 * 0 (S_OK) or a negative HRESULT, and short XML replies in the caller's buffer.
 */
#define _GNU_SOURCE
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define E_FAIL ((int)0x80004005)

typedef struct { const char *state; char *title, *user; int resume, button; } Job;

static Job jobs[64];
static int njobs, openJob, state, active = 1, lock, cards, supplies = 100, parked, conn, nconn, protocol;
static char *pass = "", *track[3] = {"", "", ""}, colors[2048];

/* n bytes into buf when they fit, else 0x8007007A; size is the buffer's length in, the reply's out */
static int put(char *buf, int *size, const char *s, int n)
{
	int fits = n <= *size;
	if (fits) memcpy(buf, s, n);
	*size = n;
	return fits ? 0 : (int)0x8007007A;
}

static int reply(char *buf, int *size, const char *fmt, ...)
{
	char *s = NULL;
	va_list ap;
	va_start(ap, fmt);
	int n = vasprintf(&s, fmt, ap), hr = n < 0 ? E_FAIL : put(buf, size, s, n);
	va_end(ap);
	free(s);
	return hr;
}

static Job *job(int id) { return id > 0 && id <= njobs ? &jobs[id - 1] : NULL; }

static int jobStatus(Job *j, char *buf, int *size)
{
	if (!j) return E_FAIL;
	return reply(buf, size, "<Job state=\"%s\" resume=\"%d\" title=\"%s\" user=\"%s\" button=\"%d\"/>",
			j->state, j->resume, j->title, j->user, j->button);
}

static int wrongPassword(const char *pw) { return strcmp(pw, pass) != 0; }

int GetSDKVersion(const char *p, char *buf, int *size) { return reply(buf, size, "<SDK printer=\"%s\">1.0 stand-in</SDK>", p); }

int GetPrinterOptions2(const char *p, char *buf, int *size)
{
	return reply(buf, size, "<Options name=\"%s\" state=\"%d\" active=\"%d\" lock=\"%d\">%s</Options>", p, state, active, lock, colors);
}

int GetPrinterCounterStatus2(const char *p, char *buf, int *size) { return reply(buf, size, "<Cards>%d</Cards>", cards); }

int GetPrinterSuppliesStatus(const char *p, char *buf, int *size) { return reply(buf, size, "<Supplies>%d</Supplies>", supplies); }

int StartJob2(const char *p, const char *title, const char *user, char *buf, int *size)
{
	if (!active || njobs == 64) return E_FAIL;
	jobs[njobs] = (Job){"started", strdup(title), strdup(user)};
	return reply(buf, size, "<JobId>%d</JobId>", openJob = ++njobs);
}

int StartJob(const char *p, char *buf, int *size) { return StartJob2(p, "", "", buf, size); }

int MagstripeRead(const char *p, char *buf, int *size)
{
	return reply(buf, size, "<T1>%s</T1><T2>%s</T2><T3>%s</T3>", track[0], track[1], track[2]);
}

int MagstripeEncode(const char *p, const char *t1, int n1, const char *t2, int n2, const char *t3, int n3, char *buf, int *size)
{
	track[0] = strndup(t1, n1);
	track[1] = strndup(t2, n2);
	track[2] = strndup(t3, n3);
	return reply(buf, size, "<Encoded>%d %d %d</Encoded>", n1, n2, n3);
}

int SendResponseToPrinter(const char *p, int responseID, int buttonID, int retCode)
{
	Job *j = job(responseID);
	if (j) j->button = buttonID;
	return j != NULL;
}

int SmartCardPark(const char *p, char *buf, int *size, int park) { return reply(buf, size, "<Parked>%d</Parked>", parked = park); }

int SCardConnect(const char *p, int info, int *id)
{
	if (!parked) return E_FAIL;
	protocol = info;
	*id = conn = ++nconn;
	return 0;
}

int SCardDisConnect(const char *p, int id) { return !conn || id != conn ? E_FAIL : (conn = 0); }

int SCardStatus(const char *p, int *st, int *proto, int *nameLen, char *name, int *size)
{
	*st = conn != 0;
	*proto = protocol;
	int hr = reply(name, size, "%s reader", p);
	*nameLen = *size;
	return hr;
}

int SCardGetAttrib(const char *p, int id, char *attr, int *len) { return reply(attr, len, "<Attrib id=\"%d\"/>", id); }

int SCardTransmit(const char *p, const char *send, int sendLen, char *recv, int *recvLen)
{
	if (!conn) return E_FAIL;
	char s[sendLen + 2];
	memcpy(s, send, sendLen);
	s[sendLen] = (char)0x90;
	s[sendLen + 1] = 0;
	return put(recv, recvLen, s, sendLen + 2);
}

int ResumeJob(const char *p, int id, int st, char *buf, int *size)
{
	Job *j = job(id);
	if (j) { j->state = "running"; j->resume = st; }
	return jobStatus(j, buf, size);
}

int CancelJob(const char *p, int id, int level, char *buf, int *size)
{
	Job *j = job(id);
	if (j) j->state = "cancelled";
	return jobStatus(j, buf, size);
}

int EndJob(const char *p)
{
	if (!openJob) return E_FAIL;
	jobs[openJob - 1].state = "done";
	openJob = 0;
	cards++;
	supplies--;
	return 0;
}

int GetJobStatusXML(const char *p, int id, char *buf, int *size) { return jobStatus(job(id), buf, size); }

int GetPrinterStatus(const char *p, const char *jobId, char *buf, int *size)
{
	Job *j = job(atoi(jobId));
	return reply(buf, size, "<Status state=\"%d\" job=\"%s\">%s</Status>", state, jobId, j ? j->state : "");
}

int RestartPrinter(const char *p) { state = openJob = 0; return 0; }

int ChangePrinterState(const char *p, int st) { state = st; return 0; }

int ResetCardCounts(const char *p) { cards = 0; return 0; }

int SetColorAdjust(const char *p, const char *key, const char *cmyk, const char *rgb)
{
	int n = strlen(colors);
	snprintf(colors + n, sizeof colors - n, "<Color key=\"%s\" cmyk=\"%s\" rgb=\"%s\"/>", key, cmyk, rgb);
	return 0;
}

int DefaultColorAdjust(const char *p, int header, int backup, int previous) { colors[0] = 0; return 0; }

int ActivateOrDisablePrinter(const char *p, int onoff, const char *pw) { return wrongPassword(pw) ? E_FAIL : (active = onoff, 0); }

int SetPrinterLockState(const char *p, int mechan, const char *pw) { return wrongPassword(pw) ? E_FAIL : (lock = mechan, 0); }

int ChangeLockPassword(const char *p, int kind, const char *oldPass, const char *newPass)
{ return wrongPassword(oldPass) ? E_FAIL : (pass = strdup(newPass), 0); }

int DoBarcodePark(const char *p, char *buf, int *size, int park)
{
	return reply(buf, size, "<Barcode printer=\"%s\">%s</Barcode>", p, park ? "at reader" : "away");
}

int GetHopperStatus(const char *p, const char *tray, char *buf, int *size)
{
	return reply(buf, size, "<Hopper tray=\"%s\" state=\"%d\"/>", tray, state);
}

int BidiXPSDriverInterface(const char *p, const char *cmd, const char *in, int inSize, const char *more, char *out, int *outSize)
{
	return reply(out, outSize, "<Bidi cmd=\"%s\" additional=\"%s\">%.*s</Bidi>", cmd, more, inSize, in ? in : "");
}
