package mobile

import (
	"fmt"
	"strings"
	"sync"
	"time"
)

const maxLogLines = 500

var logs struct {
	sync.Mutex
	lines []string
}

func logf(format string, args ...interface{}) {
	line := time.Now().Format("15:04:05.000") + " " + fmt.Sprintf(format, args...)
	logs.Lock()
	defer logs.Unlock()
	logs.lines = append(logs.lines, line)
	if len(logs.lines) > maxLogLines {
		logs.lines = logs.lines[len(logs.lines)-maxLogLines:]
	}
}

// LastLogs returns the core's log, one entry a line.
func LastLogs() string {
	logs.Lock()
	defer logs.Unlock()
	return strings.Join(logs.lines, "\n")
}

// ClearLogs empties the core's log.
func ClearLogs() {
	logs.Lock()
	defer logs.Unlock()
	logs.lines = nil
}

// Version of the core.
func Version() string { return "1.0.0" }
