// A plain relay that stands in for the encrypted tunnel engine: packets read from the tun
// device go unchanged to the Endpoint over UDP, and datagrams from it go back to the device.
package mobile

import (
	"fmt"
	"net"
	"os"
	"sync"
	"sync/atomic"
	"syscall"
)

// Protector keeps a socket out of the VPN; false means it could not.
type Protector interface {
	Protect(fd int) bool
}

// Tunnel relays packets until Stop.
type Tunnel struct {
	mu       sync.Mutex
	running  bool
	endpoint string
	tun      *os.File
	conn     *net.UDPConn
	// packets and bytes sent to and received from the endpoint
	txPackets, txBytes, rxPackets, rxBytes uint64
}

// Start opens a protected UDP socket to the config's Endpoint and relays between it and fd.
// The tunnel works on its own copy of fd, so the caller still closes its own.
func Start(fd int, config string, protector Protector) (*Tunnel, error) {
	t, err := start(fd, config, protector)
	if err != nil {
		logf("ошибка запуска туннеля: %v", err)
		return nil, err
	}
	logf("туннель запущен: %s", t.endpoint)
	go t.relay(func(buf []byte) (int, error) { return t.tun.Read(buf) }, func(b []byte) (int, error) { return t.conn.Write(b) }, &t.txPackets, &t.txBytes)
	go t.relay(func(buf []byte) (int, error) { return t.conn.Read(buf) }, func(b []byte) (int, error) { return t.tun.Write(b) }, &t.rxPackets, &t.rxBytes)
	return t, nil
}

func start(fd int, config string, protector Protector) (*Tunnel, error) {
	info, err := Describe(config)
	if err != nil {
		return nil, err
	}
	addr, err := net.ResolveUDPAddr("udp", info.Endpoint)
	if err != nil {
		return nil, err
	}
	conn, err := net.DialUDP("udp", nil, addr)
	if err != nil {
		return nil, err
	}
	protected := false
	if raw, err := conn.SyscallConn(); err == nil {
		raw.Control(func(s uintptr) { protected = protector != nil && protector.Protect(int(s)) })
	}
	if !protected {
		conn.Close()
		return nil, fmt.Errorf("не удалось защитить сокет туннеля")
	}
	dup, err := syscall.Dup(fd)
	if err != nil {
		conn.Close()
		return nil, fmt.Errorf("неверный дескриптор tun: %v", err)
	}
	// Non-blocking, so that Stop's Close ends a pending read.
	syscall.SetNonblock(dup, true)
	return &Tunnel{running: true, endpoint: info.Endpoint, tun: os.NewFile(uintptr(dup), "tun"), conn: conn}, nil
}

func (t *Tunnel) relay(read, write func([]byte) (int, error), packets, bytes *uint64) {
	buf := make([]byte, 65535)
	for {
		n, err := read(buf)
		if err == nil && n > 0 {
			// Counted before the write, so that a reader who got the packet sees it counted.
			atomic.AddUint64(packets, 1)
			atomic.AddUint64(bytes, uint64(n))
			_, err = write(buf[:n])
		}
		if err != nil {
			t.mu.Lock()
			running := t.running
			t.mu.Unlock()
			if running {
				logf("ошибка туннеля: %v", err)
				if !isRefused(err) {
					t.Stop()
					return
				}
				continue
			}
			return
		}
	}
}

// isRefused tells an ICMP refusal of one datagram, which does not end the tunnel.
func isRefused(err error) bool {
	e, ok := err.(*net.OpError)
	if !ok {
		return false
	}
	se, ok := e.Err.(*os.SyscallError)
	return ok && se.Err == syscall.ECONNREFUSED
}

// Stop ends the relay and closes the tunnel's socket and its copy of the tun fd.
func (t *Tunnel) Stop() {
	t.mu.Lock()
	defer t.mu.Unlock()
	if !t.running {
		return
	}
	t.running = false
	t.conn.Close()
	t.tun.Close()
	logf("туннель остановлен: %s", t.endpoint)
}

// Status tells running or stopped, the endpoint and the packets and bytes each way.
func (t *Tunnel) Status() string {
	t.mu.Lock()
	state := "stopped"
	if t.running {
		state = "running"
	}
	t.mu.Unlock()
	return fmt.Sprintf("%s %s: sent %d packets / %d bytes, received %d packets / %d bytes", state, t.endpoint,
		atomic.LoadUint64(&t.txPackets), atomic.LoadUint64(&t.txBytes), atomic.LoadUint64(&t.rxPackets), atomic.LoadUint64(&t.rxBytes))
}
